package ValviTec;

/**
 * A SELECT that reads columns of a table.
 */
public class ColumnSelectStatement extends SelectStatement {
}
