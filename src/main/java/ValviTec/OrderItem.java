/*
 * Pairs one column name, kept as written, with its sort direction; both fields are public and can
 * be changed.
 */
package ValviTec;

/**
 * One ORDER BY item: the column name as written and its direction.
 */
public class OrderItem {
    public String columnName;
    public SortDirection direction;

    public OrderItem(String columnName, SortDirection direction) {
        this.columnName = columnName;
        this.direction = direction;
    }
}
