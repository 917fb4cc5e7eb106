/*
 * call receives parallel values and names arrays and returns the result as a string.
 */
package ValviTec;

/**
 * A function callable from scripts and SQL: describe gives its info XML (title, inputs with
 * required flags, output with its xs:type), call evaluates it on the argument values.
 */
public interface RssFunction {
    String describe();

    String call(String[] values, String[] names) throws ConnectorException;
}
