/*
 * Lets a scalar function implement only evaluate: call passes the values through and drops the
 * names array.
 */
package ValviTec;

/**
 * Base of the SQL scalar functions: every argument is a value, and the names are not used.
 */
public abstract class ScalarFunctionBase implements RssFunction {
    public abstract String evaluate(String[] args) throws ConnectorException;

    public String call(String[] values, String[] names) throws ConnectorException {
        return evaluate(values);
    }
}
