/*
 * Names the two sort orders of an ORDER BY item; SqlParser uses Asc unless DESC is written.
 */
package ValviTec;

/**
 * Direction of an ORDER BY item.
 */
public enum SortDirection {
    Asc, Desc
}
