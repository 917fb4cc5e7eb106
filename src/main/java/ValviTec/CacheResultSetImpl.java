/*
 * Delegates row reading to the wrapped result set while keeping the base class's position and
 * wasNull current; close closes both.
 */
package ValviTec;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Reads the rows of a query from a result set that holds them, such as a cached copy.
 */
public class CacheResultSetImpl extends ResultSetBase
{
    protected final ResultSet source;

    public CacheResultSetImpl(QueryContext queryContext, ResultSet sourceResultSet) {
        this.source = sourceResultSet;
    }

    public boolean next() throws SQLException {
        boolean more = source.next();
        // position counts only successful moves, so it stays at the last row once the end is
        // reached.
        if (more) position++;
        return more;
    }

    public String getString(int columnIndex) throws SQLException {
        String value = source.getString(columnIndex);
        // Records whether the last value read was SQL NULL for the base class; getString is the
        // only getter here that sets it.
        wasNull = value == null;
        return value;
    }

    public int findColumn(String columnLabel) throws SQLException { return source.findColumn(columnLabel); }
    public ResultSetMetaData getMetaData() throws SQLException { return source.getMetaData(); }

    public void close() throws SQLException {
        // The base class is closed first; if that throws, source stays open.
        super.close();
        source.close();
    }
}
