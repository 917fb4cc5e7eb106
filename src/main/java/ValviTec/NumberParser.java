/*
 * Parses text into a double through a one-element array, so callers can test and read the number
 * in one step. Surrounding whitespace is trimmed first, and anything Double.parseDouble accepts,
 * such as "1e3" or "NaN", counts as a number.
 */
package ValviTec;

/**
 * Reads numeric function arguments.
 */
public class NumberParser {
    /**
     * Stores the number in result[0]; false for null or text that is not a number.
     */
    public static boolean tryParse(String text, double[] result) {
        if (text == null) {
            return false;
        }
        try {
            result[0] = Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void throwInvalidNumber(String function, String text) throws ConnectorException {
        // Always throws, with the function name and the rejected text filled into the message.
        throw ErrorFactory.create(function, "The value [{0}] is not a valid number.", text);
    }
}
