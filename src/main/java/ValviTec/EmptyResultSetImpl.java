/*
 * A JDBC result set with no rows and no columns that keeps only the scroll type it was made with.
 */
package ValviTec;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A result set with no columns and no rows.
 */
public class EmptyResultSetImpl extends ResultSetBase
{
    private final int resultSetType;

    /**
     * Defaults to forward-only.
     */
    public EmptyResultSetImpl() {
        this(TYPE_FORWARD_ONLY);
    }

    public EmptyResultSetImpl(int resultSetType) {
        this.resultSetType = resultSetType;
    }

    public boolean next() throws SQLException { return false; }
    public int getType() throws SQLException { return resultSetType; }
    /**
     * With no columns, every index is out of range.
     */
    public String getString(int columnIndex) throws SQLException { throw new DriverSQLException("The index '" + columnIndex + "' is out of range."); }
    public int findColumn(String columnLabel) throws SQLException { throw new DriverSQLException("The column '" + columnLabel + "' was not found."); }
    /**
     * Metadata over an empty name array, so zero columns.
     */
    public ResultSetMetaData getMetaData() throws SQLException { return new GeneralDescription(new String[0], null, null); }
}
