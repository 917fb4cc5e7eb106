/*
 * Reports whether a value is non-empty and made only of letters or digits, and returns strings the
 * caller can choose for each outcome.
 */
package ValviTec;

public class IsAlphaNumFormatter extends FormatterBase
        implements RssFunction {

    public String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info title='[rss:attr | ").append(StringUtil.nameOf(this)).
                append("([ifalphanum][, ifnotalphanum]) ]' ").append(
                "desc='Returns true (or ifalphanum) if all characters in the ").
                append("attribute value are alphanumeric and there is at least " +
                "one character, false (or ifnotalphanum) otherwise.'>").append(
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />").
                append(
                "<input name='ifalphanum' desc='The optional value returned " +
                "if the attribute value contains only alphabetic or numeric " +
                "characters.' default= 'true' />").append(
                "<input name='ifnotalphanum' desc='The optional value returned " +
                "if the attribute value contains nonalphabetic or nonnumeric" +
                " characters.' default= 'false' />").
                append(
                "<output desc='The string true/false or " +
                "ifalphanum/ifnotalphanum as described.'/>").append(
                "</rsb:info>");
        return sb.toString();
    }

    @Override
    public String evaluate(String value, String[] args)
            throws ConnectorException {
        // The first and second arguments replace the true and false results. Missing ones fall
        // back to "true" and "false", so args ["yes"] on "ab-1" gives "false".
        String tRtn = args != null && args.length > 0 ? args[0] : "true";
        String fRtn = args != null && args.length > 1 ? args[1] : "false";
        // An empty or absent value counts as not alphanumeric.
        if (StringUtil.isNullOrEmpty(value)) {
            return fRtn;
        }
        for (int i = 0; i < value.length(); i++) {
            // Each UTF-16 char is checked on its own, so a non-ASCII letter such as "é" passes,
            // but a supplementary-plane letter is seen as two surrogates and fails.
            if (!Character.isLetterOrDigit(value.charAt(i))) {
                return fRtn;
            }
        }
        return tRtn;
    }
}
