package ValviTec;

/**
 * Marks a function that takes the current column value as an extra first argument.
 */
public interface ColumnValueFunction {
}
