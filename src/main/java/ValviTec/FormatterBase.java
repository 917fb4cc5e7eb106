/*
 * Adapts the RssFunction call form to formatters by splitting the first value off from the
 * formatter's own arguments.
 */
package ValviTec;

/**
 * Base of the formatters: the first argument is the value being formatted, the rest are the
 * formatter's own arguments.
 */
public abstract class FormatterBase implements RssFunction {
    public abstract String evaluate(String value, String[] args) throws ConnectorException;

    public String call(String[] values, String[] names) throws ConnectorException {
        // For values {v, a, b}, the value is v and args is {a, b}; with no values, the value is
        // null and args is empty.
        String[] args = new String[Math.max(values.length - 1, 0)];
        System.arraycopy(values, values.length > 0 ? 1 : 0, args, 0, args.length);
        return evaluate(values.length > 0 ? values[0] : null, args);
    }
}
