/*
 * Pairs a scalar function of the select list with the resolver that computes it, and gets the
 * function's value for a row through that resolver.
 */
package ValviTec;

/**
 * A result column computed from each row by a scalar function of the select list, such as
 * SIGN(revenue).
 */
public class ValueSource {
    private final QueryFunction function;
    private final ScalarFunctionResolver resolver;

    public ValueSource(QueryFunction function, ScalarFunctionResolver resolver) {
        this.function = function;
        this.resolver = resolver;
    }

    public QueryFunction getFunction() {
        return function;
    }

    /** The function's value for the row; columns of the function are read from the row. */
    public String getValue(AttributeMetadata row) throws ConnectorException {
        return resolver.evaluate(function, row);
    }
}
