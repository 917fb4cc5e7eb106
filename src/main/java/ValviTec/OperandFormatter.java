/*
 * Picks the SQL text for an operand from its type alone; the context argument is not consulted.
 */
package ValviTec;

/**
 * Writes a plain operand as SQL text: strings quoted with embedded quotes doubled, NULL, numbers
 * and booleans as they are, "?" for a positional parameter and "@name" for a named one.
 */
public class OperandFormatter {
    public static String format(ConditionValue operand, SqlBuilderContext context) {
        switch (operand.type) {
        case Str:
            // Example: O'Brien becomes 'O''Brien'.
            return "'" + operand.value.replace("'", "''") + "'";
        case Null:
            return "NULL";
        case Parameter:
            // A value such as "@id" stays as written, while any other parameter value becomes a
            // positional "?".
            return operand.value.startsWith("@") ? operand.value : "?";
        default:
            return operand.value;
        }
    }
}
