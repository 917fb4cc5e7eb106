/*
 * Turns schema-table records into one Hashtable per column, copying each named value and skipping
 * names whose value is null, because Hashtable rejects null values.
 */
package ValviTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The columns of a result: one schema row (COLUMN_NAME, type, size ...) per column, in result
 * order, made from the schema table's records.
 */
class RowSet {
    public List<Hashtable> schemaRows = new ArrayList<Hashtable>();

    /**
     * Each element must be an AttributeMetadata, or the cast throws ClassCastException.
     */
    public RowSet(List schemaTable, ConnectionInfo connection, SelectStatement statement) {
        for (Object column : schemaTable) {
            Hashtable<String, String> row = new Hashtable<String, String>();
            for (String name : ((AttributeMetadata) column).getNames()) {
                if (((AttributeMetadata) column).get(name) != null) row.put(name, ((AttributeMetadata) column).get(name));
            }
            schemaRows.add(row);
        }
    }
}
