/*
 * Adds one per-column check to standard JDBC column metadata, using the same 1-based column index
 * as the other methods.
 */
package ValviTec;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Result set metadata that also tells which columns are exempt from the trial-mode placeholder.
 */
public interface ExtendedMetaData extends ResultSetMetaData {
    boolean ignoresTrial(int column) throws SQLException;
}
