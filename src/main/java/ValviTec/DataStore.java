/*
 * Keeps named lists of AttributeMetadata rows in a Hashtable shared through the request's
 * "datastore" service. A statement clears a table with resetTable and fills it with insertRow, and
 * others read it back with getRecords. readColumns decides which columns a LastResultInfo row
 * carries.
 */
package ValviTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Temporary tables of a connection (records collected for batched statements and the
 * LastResultInfo rows written back). The tables live in the request's "datastore" service, so
 * every operation of the connection sees the same ones; without that service they last as long
 * as this object.
 */
public class DataStore {
    /** Columns every LastResultInfo row carries besides the ones asked for. */
    private static final String[] RESULT_COLUMNS = { "Success", "ErrorStatusCode", "ErrorMessage", "ErrorDescription" };

    private final Hashtable<String, List<AttributeMetadata>> tables;

    @SuppressWarnings("unchecked")
    public DataStore(ConnectorRequest context) {
        // An existing Hashtable under "datastore" is taken over as it is; otherwise a new one is
        // registered, so later DataStores on the same request share it.
        Object service = context.getService("datastore");
        if (service instanceof Hashtable) {
            tables = (Hashtable<String, List<AttributeMetadata>>) service;
        } else {
            tables = new Hashtable<String, List<AttributeMetadata>>();
            context.setService("datastore", tables);
        }
    }

    private List<AttributeMetadata> table(String name) {
        // Keys are lower-cased, so "Batch" and "batch" name one table. Asking for a missing table
        // creates an empty one instead of returning null.
        String key = name.toLowerCase();
        List<AttributeMetadata> rows = tables.get(key);
        if (rows == null) {
            rows = new ArrayList<AttributeMetadata>();
            tables.put(key, rows);
        }
        return rows;
    }

    public void resetTable(String tableName) {
        table(tableName).clear();
    }

    /**
     * The result-info columns: the ones asked for, then the status columns not among them.
     */
    public TypeMetadata[] readColumns(TypeMetadata[] requested) {
        List<TypeMetadata> columns = new ArrayList<TypeMetadata>();
        for (TypeMetadata column : requested) {
            columns.add(column);
        }
        // Example: requesting Id and success gives Id, success, ErrorStatusCode, ErrorMessage,
        // ErrorDescription. The case-insensitive check keeps success from appearing twice, and
        // each added column is a VARCHAR of 2000.
        for (String name : RESULT_COLUMNS) {
            boolean present = false;
            for (TypeMetadata column : requested) {
                present |= column.getName().equalsIgnoreCase(name);
            }
            if (!present) {
                columns.add(new TypeMetadata(name, "VARCHAR", 2000));
            }
        }
        return columns.toArray(new TypeMetadata[0]);
    }

    public void insertRow(String tableName, TypeMetadata[] columns, String[] values) {
        AttributeMetadata row = new AttributeMetadata();
        // Columns and values are paired by position up to the shorter array, so extra values or
        // extra columns are dropped without error.
        for (int i = 0; i < columns.length && i < values.length; i++) {
            row.set(columns[i].getName(), values[i]);
        }
        table(tableName).add(row);
    }

    public AttributeMetadata[] getRecords(String tableName) {
        // The array is a new copy of the list, but its rows are the stored objects themselves.
        return table(tableName).toArray(new AttributeMetadata[0]);
    }
}
