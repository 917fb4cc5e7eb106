/*
 * A plain holder with public fields; ordinal starts at -1, and useSource and useCondition tell
 * which of source or condition applies.
 */
package ValviTec;

/**
 * Where a result column's value comes from: a computed value source, a constant condition value,
 * or the row value at ordinal (-1 when the row has no such column).
 */
class ColumnBinding {
    public String columnName;
    public int ordinal = -1;
    public ValueSource source;
    public boolean useSource;
    public ConditionValue condition;
    public boolean useCondition;
}
