/*
 * Serves rows already held in memory through the JDBC result-set interface. Each data row is an
 * AttributeMetadata read by name, and each column is a schema row whose ColumnName gives that
 * name. getString maps a 1-based index to a name and the name to the current row's value. next
 * moves a zero-based row index and the position counter together.
 */
package ValviTec;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Result set over rows of named values. Each column is a schema row whose ColumnName names the
 * value read from every data row.
 */
public class QueryResultImpl extends AbstractResultSet
{
    private final List<AttributeMetadata> rows;
    private final List<AttributeMetadata> columns;
    /**
     * -1 means before the first row; once next has returned false it rests at rows.size().
     */
    private int rowIndex = -1;

    public QueryResultImpl(List<AttributeMetadata> nativeColumns, List<AttributeMetadata> tempColDescriptions, ConnectionInfo connectionInfo, SelectStatement selectStatement) {
        this.rows = nativeColumns;
        this.columns = tempColDescriptions;
        this.connectionInfo = connectionInfo;
    }

    /**
     * The columns are the names of the first row, in order.
     */
    public QueryResultImpl(List<AttributeMetadata> nativeColumns, Hashtable<String, List<AttributeMetadata>> aggregateColumns, QueryMetadata metadata, ConnectionInfo connectionInfo, boolean supportExpressionAliases) {
        this(nativeColumns, new ArrayList<AttributeMetadata>(), connectionInfo, metadata == null ? null : metadata.statement);
        // With no rows there is no first row to take names from, so the result has no columns and
        // every getString index is out of range.
        if (!nativeColumns.isEmpty()) {
            for (String name : nativeColumns.get(0).getNames()) {
                AttributeMetadata column = new AttributeMetadata();
                column.set("ColumnName", name);
                columns.add(column);
            }
        }
    }

    public QueryResultImpl(List<AttributeMetadata> nativeColumns, Hashtable<String, List<AttributeMetadata>> aggregateColumns, QueryMetadata metadata, ConnectionInfo connectionInfo) {
        this(nativeColumns, aggregateColumns, metadata, connectionInfo, false);
    }

    /** A result of its own over the same rows, so that reading it leaves this one where it is. */
    public java.sql.ResultSet unwrap() {
        return new QueryResultImpl(rows, columns, connectionInfo, null);
    }

    public boolean moveNext() throws Exception {
        return next();
    }

    public boolean next() throws SQLException {
        // The cap keeps rowIndex at rows.size() once past the end: with two rows, calls return
        // true, true, false, false, and position stops at 2.
        if (rowIndex < rows.size()) rowIndex++;
        if (rowIndex >= rows.size()) return false;
        position++;
        return true;
    }

    public String getString(int columnIndex) throws SQLException {
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new DriverSQLException("You must iterate through the result set and check for the next row before reading from it.");
        }
        if (columnIndex < 1 || columnIndex > columns.size()) {
            throw new DriverSQLException("The index '" + columnIndex + "' is out of range.");
        }
        // in trial mode the text of rows past the trial row limit is withheld, as in TableResultSet
        if (connectionInfo != null && connectionInfo.trialMode && position > connectionInfo.trialRowLimit && getMetaData().getColumnType(columnIndex) == java.sql.Types.VARCHAR) {
            // With a trial row limit of 10, the eleventh row read and every later one return this
            // text for VARCHAR columns, while other column types still read their values.
            return "N/A-Trial Version";
        }
        // The schema row at columnIndex - 1 names the value to read, so index 1 with ColumnName
        // "fullname" reads the current row's "fullname" value.
        String value = rows.get(rowIndex).get(columns.get(columnIndex - 1).get("ColumnName"));
        wasNull = value == null;
        return value;
    }

    public int findColumn(String columnLabel) throws SQLException {
        for (int i = 0; i < columns.size(); i++) {
            // Matching ignores case, and of two equal names the first wins.
            if (columnLabel.equalsIgnoreCase(columns.get(i).get("ColumnName"))) return i + 1;
        }
        throw new DriverSQLException("The column '" + columnLabel + "' was not found.");
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return new GeneralDescription(columns, null, null);
    }
}
