package ValviTec;

/**
 * Kind of a function call in a query: an aggregate or source-side function, or a scalar formula
 * the driver can compute itself.
 */
public enum ExprKind {
    Function, Formula
}
