package ValviTec;

import java.util.Hashtable;
import java.util.List;

/**
 * The columns of a result: one schema row (COLUMN_NAME, type, size ...) per column, in result
 * order.
 */
class RowSet {
    public List<Hashtable> schemaRows;

    public RowSet(List schemaTable, ConnectionInfo connection, SelectStatement statement) {
        this.schemaRows = schemaTable;
    }
}
