/*
 * Parses a single "name[subscript]=value" fragment into its parts and offers typed reads of the
 * value. The constructor trims both sides of the first '=', strips surrounding double quotes from
 * the value, and can turn backslash escapes into characters. It also moves a bracketed part of the
 * name into the subscript. Text with no '=' yields a name with hasNoValue() true; null or empty
 * text leaves every field at its default.
 */
package ValviTec;

public class ConnectionParam {
    private String name;
    private String value;
    private boolean noValue;
    private int ordinal;
    private String subscript;

    public ConnectionParam(String text) {
        this(text, false);
    }

    public ConnectionParam(String text, boolean unescape) {
        this.name = "";
        this.value = "";
        this.noValue = false;
        this.ordinal = -1;
        this.subscript = "";
        if (text != null && text.length() != 0) {
            int equalsIndex = text.indexOf("=");
            if (equalsIndex == -1) {
                this.noValue = true;
                this.name = text.trim();
            } else {
                this.name = text.substring(0, equalsIndex).trim();
                // A trailing '=' leaves the value empty rather than calling substring past the
                // end.
                if (equalsIndex < text.length() - 1) {
                    this.value = text.substring(equalsIndex + 1).trim();
                }
                if (this.value.startsWith("\"")) {
                    // Only a leading quote starts stripping; the closing quote is dropped only
                    // when present and distinct from the opening one, so a value of just '"'
                    // becomes empty.
                    int end = this.value.length();
                    if (end > 1 && this.value.charAt(end - 1) == '\"') {
                        --end;
                    }

                    this.value = this.value.substring(1, end);
                    if (unescape) {
                        StringBuffer buffer = new StringBuffer();

                        for (int i = 0; i < this.value.length(); ++i) {
                            // A backslash that ends the value has no following character and is
                            // kept literally. Any escaped character other than r, n or t stands
                            // for itself, so \" gives a quote and \\ a backslash.
                            if (this.value.charAt(i) == '\\' && i + 1 < this.value.length()) {
                                ++i;
                                if (this.value.charAt(i) == 'r') {
                                    buffer.append('\r');
                                } else if (this.value.charAt(i) == 'n') {
                                    buffer.append('\n');
                                } else if (this.value.charAt(i) == 't') {
                                    buffer.append('\t');
                                } else {
                                    buffer.append(this.value.charAt(i));
                                }
                            } else {
                                buffer.append(this.value.charAt(i));
                            }
                        }

                        this.value = buffer.toString();
                    }
                }
            }

            // A bracketed part of the name, e.g. "name[sub]", is moved into the subscript.
            int openIndex = this.name.indexOf("[");
            if (openIndex != -1) {
                int closeIndex = this.name.indexOf("]", openIndex);
                if (closeIndex < 0) {
                    closeIndex = this.name.length();
                }

                if (closeIndex != openIndex) {
                    this.subscript = this.name.substring(openIndex + 1, closeIndex);
                }

                // Text after the closing bracket is kept, so "a[b]c" gives name "ac" and subscript
                // "b"; with no ']' everything from '[' on is dropped.
                this.name = this.name.substring(0, openIndex) + (closeIndex == this.name.length() ? "" : this.name.substring(closeIndex + 1));
            }
        }
    }

    public boolean hasNoValue() {
        return this.noValue;
    }

    public boolean nameMatches(String other) {
        return Base64Util.matches(this.name, other);
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public String getStringValue() {
        return this.value;
    }

    /**
     * Matching is case-insensitive after trimming: 1, yes or true give true; 0, no or false give
     * false; anything else, including an empty value, throws CrmException2 with code 202.
     */
    public boolean getBooleanValue() throws CrmException2 {
        String text = this.value.toLowerCase().trim();
        if (!text.equals("1") && !text.equals("yes") && !text.equals("true")) {
            if (!text.equals("0") && !text.equals("no") && !text.equals("false")) {
                throw new CrmException2(202, "Error parsing boolean value \"" + this.name + "\": [" + this.value + "]");
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * A "0x" prefix (any case) sends the remaining digits to Base64Util.parseHex; otherwise
     * decimal parsing applies. Any failure is rethrown as CrmException2 with code 202 naming the
     * parameter.
     */
    public int getIntValue() throws CrmException2 {
        String text = this.value.toLowerCase().trim();

        try {
            return text.startsWith("0x") ? Base64Util.parseHex(text.substring(2)) : Integer.parseInt(text);
        } catch (Exception e) {
            throw new CrmException2(202, "Error parsing integer value \"" + this.name + "\": [" + this.value + "]");
        }
    }

    public long getLongValue() throws CrmException2 {
        String text = this.value.toLowerCase().trim();

        try {
            return text.startsWith("0x") ? Base64Util.parseHexLong(text.substring(2)) : Long.parseLong(text);
        } catch (Exception e) {
            throw new CrmException2(202, "Error parsing long value \"" + this.name + "\": [" + this.value + "]");
        }
    }
}
