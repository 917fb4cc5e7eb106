/*
 * Wraps one Matcher over one input and asks it directly, so group and groupMatched report on
 * whichever of matches or hasMatch ran last.
 */
package ValviTec;

import java.util.regex.Matcher;

/**
 * The result of applying a RegexPattern to one input.
 */
class RegexMatch {
    private final Matcher matcher;

    RegexMatch(String input, Matcher matcher) {
        this.matcher = matcher;
    }

    /** Whether the whole input matches. */
    boolean matches() {
        return matcher.matches();
    }

    /** Whether the pattern occurs anywhere in the input. */
    boolean hasMatch() {
        // Resetting first makes the search start at the beginning of the input, even after an
        // earlier matches or find.
        return matcher.reset().find();
    }

    /** The text of a group of the last match, "" when the group took no part. */
    String group(int index) {
        // Called before a successful matches or hasMatch, the Matcher throws
        // IllegalStateException.
        String text = matcher.group(index);
        return text == null ? "" : text;
    }

    boolean groupMatched(int index) {
        return matcher.group(index) != null;
    }

    /** The input with every match replaced. */
    String replace(String replacement) {
        return matcher.replaceAll(replacement);
    }
}
