/*
 * Splits a semicolon-separated property string into PropertyEntry pairs, keeping its place in
 * position between calls to next.
 */
package ValviTec;

/**
 * Reads "name=value;name2=value2" property text one pair at a time. Names and unquoted values
 * are trimmed; a value in double or single quotes keeps its text, with a doubled quote standing
 * for one, so it may hold ";" and "=".
 */
public class PropertyParser {
    private final String text;
    private int position;

    public PropertyParser(String text) {
        // Null text counts as empty, so next then returns null at once.
        this.text = text == null ? "" : text;
    }

    /**
     * Returns the next pair, skipping empty ones, or null at the end of the text.
     */
    public PropertyEntry next() {
        while (position < text.length()) {
            int start = position;
            // A name ends at "=" or ";", so a name can contain neither.
            while (position < text.length() && text.charAt(position) != '=' && text.charAt(position) != ';') {
                position++;
            }
            String name = text.substring(start, position).trim();
            String value = null;
            if (position < text.length() && text.charAt(position) == '=') {
                position++;
                value = readValue();
            }
            // Steps over the ";" that ends the pair, or past the end of the text.
            position++;
            // Pairs with an empty name are skipped: ";;=x;a=1" yields only a with 1, and
            // "flag;a=1" yields flag with null, then a with 1.
            if (name.length() > 0) {
                return new PropertyEntry(name, value);
            }
        }
        return null;
    }

    private String readValue() {
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        if (position < text.length() && (text.charAt(position) == '"' || text.charAt(position) == '\'')) {
            char quote = text.charAt(position++);
            StringBuilder value = new StringBuilder();
            while (position < text.length()) {
                char c = text.charAt(position++);
                if (c == quote) {
                    // A doubled quote stands for one quote, so 'it''s; ok' gives it's; ok. Without
                    // a closing quote the value runs to the end of the text.
                    if (position < text.length() && text.charAt(position) == quote) {
                        value.append(quote);
                        position++;
                        continue;
                    }
                    break;
                }
                value.append(c);
            }
            // Anything between the closing quote and the next ";" is dropped.
            while (position < text.length() && text.charAt(position) != ';') {
                position++;
            }
            return value.toString();
        }
        int start = position;
        while (position < text.length() && text.charAt(position) != ';') {
            position++;
        }
        return text.substring(start, position).trim();
    }
}
