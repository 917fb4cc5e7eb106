/*
 * Wraps a java.util.regex Pattern compiled from integer option bits and hands out RegexMatch
 * objects; regexReplace builds one with no options.
 */
package ValviTec;

import java.util.regex.Pattern;

class RegexPattern {
    private int flags = 0;
    private Pattern pattern = null;

    public RegexPattern(String regex) {
        this(regex, 0);
    }

    public RegexPattern(String regex, int flags) {
        // Bit 1 selects DOTALL; bit 2 adds MULTILINE only when bit 1 is clear, so flags 3 gives
        // DOTALL alone; bit 4 adds CASE_INSENSITIVE.
        this.flags = 0;

        // Translate the option bits to Pattern flags.
        if ((flags & 1) == 1)
            this.flags |= Pattern.DOTALL;
        else if ((flags & 2) == 2)
            this.flags |= Pattern.MULTILINE;

        if ((flags & 4) == 4)
            this.flags |= Pattern.CASE_INSENSITIVE;

        this.pattern = Pattern.compile(regex, this.flags);
    }

    public RegexMatch newMatcher(String input) {
        return new RegexMatch(input, pattern.matcher(input));
    }

    public static String regexReplace(String input, String regex, String replacement) {
        RegexPattern rp = new RegexPattern(regex, 0);
        RegexMatch matcher = rp.newMatcher(input);
        // With no match the input comes back unchanged.
        if (!matcher.hasMatch())
            return input;
        else
            return matcher.replace(replacement);
    }
}
