/*
 * Recognises aggregate function names by looking them up, ignoring case, in a fixed list.
 */
package ValviTec;

/**
 * The aggregate functions a query may use; COUNT(DISTINCT x) is parsed as COUNT_DISTINCT(x).
 */
public class AggregateFunctions {
    private static final String[] NAMES = { "COUNT", "COUNT_DISTINCT", "SUM", "AVG", "MIN", "MAX" };

    /**
     * A null name matches nothing and returns false.
     */
    public static boolean contains(String name) {
        for (String aggregate : NAMES) {
            if (aggregate.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean isAggregate(QueryFunction function) {
        return contains(function.name);
    }
}
