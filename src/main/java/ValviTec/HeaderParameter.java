/*
 * Parses header parameter lists such as a=1; b="x y"; flag into HeaderParameter objects and finds
 * values by name. parseDelimited first scans the characters with a two-state loop. A merge pass
 * then folds numbered continuations into their first segment and splits charset'language' prefixes
 * off names that end in '*'. A last pass percent-decodes the flagged values. Lookups compare names
 * case-insensitively and use the first match.
 */
package ValviTec;

import java.util.Vector;

class HeaderParameter {

    private static String trimAndUnquote(char[] chars, int start, int end, boolean trim, boolean unquote) {

        // Trimming only moves the bounds. Unquoting then drops at most one double quote at each
        // end, so ""x"" becomes "x".
        if (trim) {
            while (start < chars.length && Character.isWhitespace(chars[start])) ++start;
            while (end > start && Character.isWhitespace(chars[end - 1])) --end;
        }

        if (unquote) {
            if (start < end && chars[start] == '"') ++start;
            if (start < end && chars[end - 1] == '"') --end;
        }

        return new String(chars, start, end - start);
    }

    public static Vector parseParameters(String s) throws CrmException2 {

        return parseDelimited(s, ';');
    }

    /**
     * Each '%' is replaced by the byte HexDecoder reads just after it, and the two following
     * positions are skipped; other bytes are copied as they are. For example, a%20b gives the
     * bytes a, 0x20, b, which are then decoded with the given charset.
     */
    private static String percentDecode(String value, String charset, String lang) {
        byte[] b = CharsetCodec.toBytes(value);

        ByteArrayBuilder res = new ByteArrayBuilder();
        res.setCharset(charset);

        for (int i = 0; i < b.length;) {
            byte ch = b[i++];

            if (ch == '%') {
                ch = HexDecoder.decodeByte(b, i);
                i += 2;
            }

            res.appendByte(ch);

        }

        return res.decode();
    }


    /**
     * Splits the text into name=value pairs, then joins numbered continuations and decodes names
     * ending in "*". A name with no '=' is kept with an empty value, and null or empty input gives
     * an empty Vector.
     */
    public static Vector parseDelimited(String headerValue, char delimiter) throws CrmException2 {
        Vector parameters = new Vector();
        char[] chars = new char[0];

        final int READING_NAME = 0;
        final int READING_VALUE = 1;
        int state = READING_NAME;
        int valueStart = 0;
        int nameStart = 0;
        String name = "";
        String attached = "";
        boolean insideQuote = false;
        if (headerValue != null && headerValue.length() > 0)
            chars = headerValue.toCharArray();

        int i = 0;
        for (; i < chars.length; i++) {
            char ch = chars[i];
            // In the name state a literal ';' ends a bare name and '=' starts a value. In the
            // value state a double quote toggles insideQuote, and only an unquoted delimiter ends
            // the value, so a delimiter inside quotes stays part of the value.
            switch (state) {
                case READING_NAME:
                    if (ch == ';') {
                        // A name without '=' (a flag such as "secure") is kept with an empty value.
                        if (trimAndUnquote(chars, nameStart, i, true, false).length() > 0)
                            parameters.addElement(new HeaderParameter(trimAndUnquote(chars, nameStart, i, true, false), ""));
                        nameStart = i + 1;
                    } else if (ch == '=') {
                        name = trimAndUnquote(chars, nameStart, i, true, false);
                        valueStart = i + 1;
                        state = READING_VALUE;
                    }
                    break;
                case READING_VALUE:
                    if (ch == '"') {
                        insideQuote = !insideQuote;
                    } else if (ch == delimiter && !insideQuote) {
                        String value = trimAndUnquote(chars, valueStart, i, true, true);

                        HeaderParameter p = new HeaderParameter(name, value);
                        parameters.addElement(p);
                        nameStart = i + 1;
                        state = READING_NAME;
                    }
                    break;
            }
        }
        // Input that ends without a delimiter still yields its last pair or bare name here.
        if (state == READING_VALUE) {
            String value = trimAndUnquote(chars, valueStart, i, true, true);
            HeaderParameter p = new HeaderParameter(name, value);
            parameters.addElement(p);
        } else if (trimAndUnquote(chars, nameStart, i, true, false).length() > 0) {
            parameters.addElement(new HeaderParameter(trimAndUnquote(chars, nameStart, i, true, false), ""));
        }

        // merge parameters
        String attachedName = "";
        String name2 = "";
        String value2 = "";
        HeaderParameter param2 = null;

        for (int j = 0; j < parameters.size(); j++) {
            HeaderParameter p = (HeaderParameter)parameters.elementAt(j);
            name = p.getName();
            value2 = p.getValue();
            // k > 0 marks the first segment of a continued name. For filename*0* the attachedName
            // becomes filename*, the parameter is renamed filename, and later names that start
            // with filename* are appended to it.
            int k = name.indexOf("*0");
            if (k > 0) {
                attachedName = name.substring(0, k + 1);
                param2 = p;
                p.setName(name.substring(0, k));
            }
            // Only a value with a non-empty charset before its first quote, such as utf-8''a%20,
            // is split into charset, language and the text after the second quote. It is still
            // flagged encoded either way.
            if (name.endsWith("*")) {
                if (k < 0)
                    p.setName(name.substring(0, name.length() - 1));

                // parse charset and language

                int q1 = value2.indexOf('\'', 0);
                int q2 = value2.indexOf('\'', q1 + 1);

                if (q1 > 0 && q2 > q1) {
                    String charset = value2.substring(0, q1);
                    String lang = value2.substring(q1 + 1, q2);
                    value2 = value2.substring(q2 + 1);

                    p.charset = charset;
                    p.language = lang;
                }

                p.encoded = true;
                p.setValue(value2);
            }
            // Example: filename*0*=utf-8''a%20; filename*1*=b gives one parameter filename with
            // value a%20b, later decoded to "a b". j steps back in both branches: after a removal
            // the next element has moved into slot j, and after a reset the same element is read
            // again with param2 cleared.
            if (param2 != null && k < 0) {
                if (name.startsWith(attachedName)) {
                    String value3 = param2.getValue();
                    param2.setValue(value3 + value2);
                    parameters.removeElementAt(j);
                } else {
                    param2 = null;
                    attachedName = "";
                }
                j--;
            }
        }

        // decode encoded values
        for (int j = 0; j < parameters.size(); j++) {
            HeaderParameter p = (HeaderParameter)parameters.elementAt(j);
            // Decoding runs only after merging, so escapes split across continuation segments are
            // decoded as one string.
            if (p.encoded) p.decodeValue();
        }

        return parameters;
    }

    public static boolean containsName(Vector parameters, String name) {
        for (int i = 0; i < parameters.size(); i++) {
            HeaderParameter p = (HeaderParameter)parameters.elementAt(i);
            if (p.nameMatches(name)) return true;
        }
        return false;
    }

    /**
     * Gives the value of the first case-insensitive match, or an empty string when none matches,
     * so a missing name looks the same as an empty value.
     */
    public static String findValue(Vector parameters, String name) {
        for (int i = 0; i < parameters.size(); i++) {
            HeaderParameter p = (HeaderParameter)parameters.elementAt(i);
            if (p.nameMatches(name))
                return p.getValue();
        }
        return "";
    }

    public HeaderParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    private String name = "";
    private String value = "";
    /**
     * These are set only when an encoded value carried a charset'language' prefix.
     */
    private String charset, language;
    private boolean encoded = false;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setValue(String value) { this.value = value; }

    public String getValue() { return this.value; }

    public boolean nameMatches(String name) {
        return name.equalsIgnoreCase(this.name);
    }

    @Override
    public String toString() {
        return name + "=\"" + value + "\"";
    }

    private void decodeValue() {
        if (!encoded) return;

        value = percentDecode(value, charset, language);
    }

}
