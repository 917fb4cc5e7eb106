/*
 * Folds constant calls of a fixed set of scalar functions into literal values. The constructor
 * registers each function under its upper-case name. evaluate turns the arguments into strings
 * recursively and returns null as soon as one is not constant, so the caller keeps that expression
 * as written.
 */
package ValviTec;

import java.util.Hashtable;

/**
 * Computes constant SQL scalar functions (COT, SIGN, MONTH, YEAR, JSON_EXTRACT) in a statement, so that
 * WHERE a = SIGN(-4) is sent as a = '-1'. Arguments must be literals or constant functions.
 */
public class ScalarFunctionResolver implements FormulaResolver {
    private final Hashtable<String, FunctionDefinition> functions = new Hashtable<String, FunctionDefinition>();

    public ScalarFunctionResolver() {
        RssFunction[] all = { new CotFunction(), new SignFunction(), new MonthFunction(), new YearFunction(),
            new JsonExtractFunction() };
        // Names pair with the functions above by index, so both arrays must keep the same order
        // and length.
        String[] names = { "COT", "SIGN", "MONTH", "YEAR", "JSON_EXTRACT" };
        for (int i = 0; i < all.length; i++) {
            functions.put(names[i], new ColumnAwareFunction(names[i], all[i]));
        }
    }

    /**
     * The function's value, or null when it is not a known scalar function or an argument is not
     * constant.
     *
     * @throws ConnectorException when the argument count is outside the function's limits or the
     *         function rejects its arguments.
     */
    public String resolve(QueryFunction function) throws ConnectorException {
        return evaluate(function, null);
    }

    /**
     * Like resolve, with the function's column arguments read from the row; without a row a
     * column argument makes the function not constant (null).
     */
    public String evaluate(QueryFunction function, AttributeMetadata row) throws ConnectorException {
        // Upper-casing the name makes the lookup case-insensitive, because the keys are stored
        // upper-case.
        FunctionDefinition definition = functions.get(function.name.toUpperCase());
        if (definition == null) {
            return null;
        }
        int count = function.arguments.size();
        // With varArgs only the minimum is enforced; the message still quotes maxArgs.
        if (count < definition.minArgs || (!definition.varArgs && count > definition.maxArgs)) {
            throw ErrorFactory.create(definition.name, "{0} takes {1} to {2} arguments, not {3}.", definition.name,
                definition.minArgs, definition.maxArgs, count);
        }
        String[] values = new String[count];
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            Object argument = function.arguments.get(i);
            if (argument instanceof QueryFunction) {
                // A nested function that gives null is not constant, and that makes the whole call
                // non-constant.
                values[i] = evaluate((QueryFunction) argument, row);
                if (values[i] == null) {
                    return null;
                }
            } else if (argument instanceof QueryColumn && row != null) {
                values[i] = row.get(((QueryColumn) argument).name);
            } else if (argument instanceof ConditionValue && ((ConditionValue) argument).type != ValueType.Parameter) {
                // A NULL literal becomes a null value; a parameter placeholder is not constant and
                // falls through to the final branch.
                values[i] = ((ConditionValue) argument).type == ValueType.Null ? null : ((ConditionValue) argument).value;
            } else {
                return null;
            }
            // Names are positional, so SIGN(5) is evaluated with values {"5"} and names {"arg1"}.
            names[i] = "arg" + (i + 1);
        }
        return definition.evaluate(null, function, values, names);
    }
}
