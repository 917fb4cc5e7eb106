/*
 * Builds user-facing messages: the template is first translated through the given source for the
 * process-wide locale, and then positional markers are filled in. createException wraps the result
 * in a ConnectorException with the given tag.
 */
package ValviTec;

/**
 * Formats message templates: the template is translated into the current language by its source,
 * then each {n} marker is replaced by the n-th argument.
 */
public class MessageFormatter
{
    public static final String JAPANESE = "ja";

    /**
     * Static, so setLocale changes the language for every later format call in the process.
     */
    private static String locale = "en";

    public static void setLocale(String language) {
        locale = language;
    }

    public static String format(LocalizedMessageSource source, String format, Object[] args) {
        String text = source.translate(locale, format);
        // Without translated text or arguments, the translated text is returned unfilled.
        if (text == null || args == null) {
            return text;
        }
        for (int i = 0; i < args.length; i++) {
            // Every occurrence of a marker is replaced, e.g. "Missing {0}" with ["Id"] gives
            // "Missing Id".
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    public static ConnectorException createException(LocalizedMessageSource source, String tag, String format, Object[] args) {
        return new ConnectorException(tag, format(source, format, args));
    }
}
