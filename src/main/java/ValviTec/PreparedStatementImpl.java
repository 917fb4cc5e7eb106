/*
 * Implements a JDBC prepared statement that keeps each parameter in two places: a map keyed by the
 * Integer index, and a name/value entry in the options' parameter list. Every supported setter
 * goes through setIndexed, which checks the index, stores the value and replaces any earlier list
 * entry for that index. ensureParsed turns the text into a SelectStatement on demand, either as a
 * procedure call or through SqlParser for text starting with SELECT. Setters for streams, large
 * objects, bytes and other special types, and batching, throw a not-supported error.
 */
package ValviTec;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

/**
 * The driver's PreparedStatement. Parameter values are kept by index or name and passed with the
 * statement text as the options' parameter list, one entry per parameter.
 */
public class PreparedStatementImpl extends StatementImpl implements PreparedStatement
{
    protected final String sql;
    /** The parsed statement; its query is null until parsed, or when the text is not a SELECT. */
    protected final QueryMetadata parsed = new QueryMetadata(null);
    /**
     * Keyed by the Integer index; setting the same index again replaces the value.
     */
    private final HashMap<Object, Object> values = new HashMap<Object, Object>();

    public PreparedStatementImpl(String query, SqlContext context) throws SQLException {
        super(context);
        this.sql = query;
    }

    /**
     * Parses the statement text once, when it is a SELECT.
     */
    protected void ensureParsed() throws SQLException {
        // With flags value 4 the text is always read as a procedure call; procedure either returns
        // a statement or throws, so the SELECT branch below is then skipped.
        if (parsed.statement == null && options.config.getFlags() == 4) {
            parsed.statement = procedure(sql);
        }
        // regionMatches with ignoreCase compares the first six characters after trimming, so "
        // select * from a" is parsed. Any other text leaves the statement null. Once a statement
        // is set, later calls do nothing.
        if (parsed.statement == null && sql.trim().regionMatches(true, 0, "SELECT", 0, 6)) {
            try {
                parsed.statement = SqlParser.parse(sql);
            } catch (ConnectorException e) {
                // Only the parser's message is carried into the SQLException.
                throw new DriverSQLException(e.getMessage());
            }
        }
    }

    /**
     * A procedure call: its parameters are the inputs, then the outputs, that the procedure's
     * script declares.
     */
    private static SelectStatement procedure(String sql) throws SQLException {
        try {
            // The call text is rewritten by ConnectionInfo.procedureCall and parsed as a write
            // statement; its parameter list is then rebuilt from the procedure's script
            // description.
            WriteStatement call = SqlParser.parseWrite(ConnectionInfo.procedureCall(sql));
            call.parameters = new java.util.ArrayList<ParameterEntry>();
            // Script items come from the file named after the table with ".rsb" added. Only named
            // items of kind input or output become parameters, in the order info returns them,
            // each with a null value and with every "#" removed from its name, so "#id" becomes
            // "id".
            for (AttributeMetadata item : FormatContext.info(call.tableName + ".rsb")) {
                if (item.get("name") != null && ("input".equals(item.get("kind")) || "output".equals(item.get("kind")))) {
                    call.parameters.add(new ParameterEntry(item.get("name").replace("#", ""), null));
                }
            }
            return call;
        } catch (ConnectorException e) {
            throw new DriverSQLException(e.getMessage());
        }
    }

    /** Keeps the value last set under its index or name. */
    protected void setParameter(Object key, Object value, Class<?> type) {
        // Integer keys and String keys are distinct in the map, so index 1 and a name "1" would be
        // separate entries.
        values.put(key, value);
    }

    /**
     * Drops an earlier list entry of the index, so that setting it again replaces its value.
     */
    protected void registerIndex(int parameterIndex) {
        String name = String.valueOf(parameterIndex);
        // Entries are matched by the index written as text, so the list holds at most one entry
        // per index.
        options.getParameters().removeIf(p -> name.equals(p.name));
    }

    private void setIndexed(int parameterIndex, Object value) throws SQLException {
        // Indexes start at 1; 0 or a negative index is refused, and no upper limit is checked.
        if (parameterIndex < 1) {
            throw new DriverSQLException("The index '" + parameterIndex + "' is out of range.");
        }
        setParameter(Integer.valueOf(parameterIndex), value, value == null ? null : value.getClass());
        // Removing before adding is what keeps the new entry. The entry also moves to the end of
        // the list, so after setInt(2, 5), setInt(1, 8), setInt(2, 7) the list reads ("1", 8),
        // ("2", 7).
        registerIndex(parameterIndex);
        options.getParameters().add(new ParameterEntry(String.valueOf(parameterIndex), value));
    }

    /**
     * The three execute methods hand the stored text to the inherited StatementImpl methods;
     * parameter values are not put into the text here.
     */
    public boolean execute() throws SQLException { return run(sql); }

    public ResultSet executeQuery() throws SQLException { return executeQuery(sql); }

    public int executeUpdate() throws SQLException { return executeUpdate(sql); }

    public void clearParameters() throws SQLException {
        // Both stores are emptied, so neither the map nor the options' list keeps any value.
        values.clear();
        options.getParameters().clear();
    }

    /**
     * Metadata comes from the last result set and is null before one exists.
     */
    public ResultSetMetaData getMetaData() throws SQLException { return resultSet == null ? null : resultSet.getMetaData(); }
    public ParameterMetaData getParameterMetaData() throws SQLException { throw DriverSQLException.notSupported(); }

    /**
     * setNull stores null for the index, like any other value.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException { setIndexed(parameterIndex, null); }
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { setIndexed(parameterIndex, null); }
    public void setBoolean(int parameterIndex, boolean x) throws SQLException { setIndexed(parameterIndex, Boolean.valueOf(x)); }
    public void setByte(int parameterIndex, byte x) throws SQLException { setIndexed(parameterIndex, Byte.valueOf(x)); }
    public void setShort(int parameterIndex, short x) throws SQLException { setIndexed(parameterIndex, Short.valueOf(x)); }
    public void setInt(int parameterIndex, int x) throws SQLException { setIndexed(parameterIndex, Integer.valueOf(x)); }
    public void setLong(int parameterIndex, long x) throws SQLException { setIndexed(parameterIndex, Long.valueOf(x)); }
    public void setFloat(int parameterIndex, float x) throws SQLException { setIndexed(parameterIndex, Float.valueOf(x)); }
    public void setDouble(int parameterIndex, double x) throws SQLException { setIndexed(parameterIndex, Double.valueOf(x)); }
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { setIndexed(parameterIndex, x); }
    public void setString(int parameterIndex, String x) throws SQLException { setIndexed(parameterIndex, x); }
    public void setNString(int parameterIndex, String x) throws SQLException { setIndexed(parameterIndex, x); }
    public void setDate(int parameterIndex, Date x) throws SQLException { setIndexed(parameterIndex, x); }
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException { setIndexed(parameterIndex, x); }
    public void setTime(int parameterIndex, Time x) throws SQLException { setIndexed(parameterIndex, x); }
    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException { setIndexed(parameterIndex, x); }
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException { setIndexed(parameterIndex, x); }
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException { setIndexed(parameterIndex, x); }
    public void setObject(int parameterIndex, Object x) throws SQLException { setIndexed(parameterIndex, x); }
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { setIndexed(parameterIndex, x); }
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { setIndexed(parameterIndex, x); }

    /**
     * From here on, each setter and addBatch throws DriverSQLException.notSupported() and stores
     * nothing.
     */
    public void setBytes(int parameterIndex, byte[] x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void addBatch() throws SQLException { throw DriverSQLException.notSupported(); }
    public void setURL(int parameterIndex, URL x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setArray(int parameterIndex, Array x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setRef(int parameterIndex, Ref x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setRowId(int parameterIndex, RowId x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setBlob(int parameterIndex, Blob x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setBlob(int parameterIndex, InputStream x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setClob(int parameterIndex, Clob x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setClob(int parameterIndex, Reader x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setClob(int parameterIndex, Reader x, long length) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setNClob(int parameterIndex, NClob x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setNClob(int parameterIndex, Reader x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setNClob(int parameterIndex, Reader x, long length) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException { throw DriverSQLException.notSupported(); }
    public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException { throw DriverSQLException.notSupported(); }
}
