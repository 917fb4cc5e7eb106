/*
 * Holds an operand's text and kind, and passes its SQL rendering to OperandFormatter with the
 * builder context.
 */
package ValviTec;

/**
 * One operand of a WHERE comparison: a column name, a literal or a parameter. A parameter's
 * value is its name: "@name", or the 1-based position of a "?".
 */
public class ConditionValue {
    public String value;
    public ValueType type;

    public ConditionValue(String value, ValueType type) {
        this.value = value;
        this.type = type;
    }

    /**
     * Callers bind a parameter's value by matching this value against the names of the given
     * parameters.
     */
    public boolean isParameter() {
        return type == ValueType.Parameter;
    }

    /**
     * Plain operands are written by OperandFormatter; a subclass with its own form says so here.
     */
    public boolean isSelfFormatting() {
        return false;
    }

    public String toSql(SqlBuilderContext context) {
        return OperandFormatter.format(this, context);
    }
}
