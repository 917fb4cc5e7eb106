package ValviTec;

/**
 * Builds the errors of functions and result sets: the message with {0}, {1} ... filled from
 * the arguments, tagged with the function or component that raised it.
 */
public class ErrorFactory {
    public static ConnectorException create(String tag, String message, Object... args) {
        return new ConnectorException(tag, localize(message, args));
    }

    public static String localize(String message, Object... args) {
        String[] texts = new String[args == null ? 0 : args.length];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = String.valueOf(args[i]);
        }
        return StringUtil.format(message, texts);
    }
}
