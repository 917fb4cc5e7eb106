/*
 * Gives subclasses a full java.sql.ResultSet from four methods: next, getString by 1-based index,
 * getMetaData and findColumn. Every typed getter reads the text through getString and converts it
 * with the to... helpers, and label getters first resolve the index with findColumn. getObject
 * picks the conversion from the column's SQL type in getMetaData. Subclasses keep wasNull and
 * position current as they read. The cursor only moves forward, and every update, scroll and
 * stream method throws a not-supported exception.
 */
package ValviTec;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

/**
 * Base of the driver's forward-only, read-only result sets. The CRM service returns every value as
 * text, so a subclass supplies the current row's text by column and the typed getters convert it.
 */
public abstract class ResultSetBase implements ResultSet
{
    /**
     * Only a subclass's getString sets this; the typed getters leave it alone, so after getInt
     * returns 0 for a missing value, wasNull still tells whether the text was null.
     */
    protected boolean wasNull = false;
    protected boolean closed = false;
    /**
     * Stays null unless a subclass assigns it; getStatement returns it as is.
     */
    protected Statement statement = null;
    /** Number of rows read so far; 1 on the first row. */
    protected int position = 0;

    /**
     * Must advance the subclass's cursor and add one to position for each row reached, since
     * getRow, isBeforeFirst and isFirst read only position.
     */
    public abstract boolean next() throws SQLException;
    /**
     * Every typed getter, getObject included, reads through this method, so its range checks and
     * its handling of wasNull hold for all of them.
     */
    public abstract String getString(int columnIndex) throws SQLException;
    public abstract ResultSetMetaData getMetaData() throws SQLException;
    /**
     * Label getters call this first, so its error for an unknown label is the one they report.
     */
    public abstract int findColumn(String columnLabel) throws SQLException;

    /**
     * The text is read once and converted by toObject according to the column's SQL type.
     */
    public Object getObject(int columnIndex) throws SQLException { return toObject(getString(columnIndex), columnIndex); }
    public String getNString(int columnIndex) throws SQLException { return getString(columnIndex); }
    /**
     * Only "true" in any case or exactly "1" give true; "yes", "0", "" and null all give false.
     */
    public boolean getBoolean(int columnIndex) throws SQLException { String v = getString(columnIndex); return v != null && (v.equalsIgnoreCase("true") || v.equals("1")); }
    /**
     * Parsed as a long first, so "7.9" reads as 7.
     */
    public byte getByte(int columnIndex) throws SQLException { return (byte) toInt(getString(columnIndex)); }
    /**
     * getShort parses as a long and casts, like getInt, so "42.9" gives 42.
     */
    public short getShort(int columnIndex) throws SQLException { return toShort(getString(columnIndex)); }
    public int getInt(int columnIndex) throws SQLException { return toInt(getString(columnIndex)); }
    public long getLong(int columnIndex) throws SQLException { return toLong(getString(columnIndex)); }
    /**
     * 255 tells toBigDecimal to keep the value's own scale, so the text is converted without
     * rounding.
     */
    public float getFloat(int columnIndex) throws SQLException { return toFloat(getString(columnIndex), 255); }
    /**
     * Missing text gives 0.0; wasNull tells it apart from a real zero.
     */
    public double getDouble(int columnIndex) throws SQLException { return toDouble(getString(columnIndex), 255); }
    /**
     * The scale of the text is kept: "2.50" gives 2.50 with scale 2, and empty or null text gives
     * null.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException { return toBigDecimal(getString(columnIndex), 255); }
    /**
     * Returns the UTF-8 encoding of the text, not decoded binary, so "é" gives two bytes.
     */
    public byte[] getBytes(int columnIndex) throws SQLException { String v = getString(columnIndex); return v == null ? null : v.getBytes(java.nio.charset.StandardCharsets.UTF_8); }
    /**
     * The date, time and timestamp getters without a calendar read text without a Z in the JVM's
     * default zone.
     */
    public Date getDate(int columnIndex) throws SQLException { return toDate(getString(columnIndex)); }
    /**
     * The calendar's zone is used for text without a Z; for text ending in Z the calendar is
     * ignored.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException { return toDate(getString(columnIndex), cal); }
    /**
     * A bare time such as "09:30" is accepted here, given the date 1970-01-01 before parsing.
     */
    public Time getTime(int columnIndex) throws SQLException { return toTime(getString(columnIndex)); }
    public Time getTime(int columnIndex, Calendar cal) throws SQLException { return toTime(getString(columnIndex), cal); }
    public Timestamp getTimestamp(int columnIndex) throws SQLException { return toTimestamp(getString(columnIndex)); }
    /**
     * Timestamps keep whole seconds only, since parseDateTime cuts any fraction before parsing.
     */
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return toTimestamp(getString(columnIndex), cal); }

    /**
     * Both go through toLong, so fractional text such as "-3.9" becomes -3, cut toward zero.
     */
    protected int toInt(String value) throws SQLException { return (int) toLong(value); }
    protected short toShort(String value) throws SQLException { return (short) toLong(value); }

    protected long toLong(String value) throws SQLException {
        // Null or empty text counts as 0, so the primitive getters have a value to return; text of
        // spaces only is not empty and fails both parses, ending in DriverSQLException.
        if (value == null || value.length() == 0) return 0;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // Reached for text such as "12.7" or "1e3", which give 12 and 1000; text that is no
            // number at all throws DriverSQLException from toBigDecimal.
            return toBigDecimal(value, 255).longValue();
        }
    }

    /** A scale of 255 means the value keeps its own scale. */
    protected BigDecimal toBigDecimal(String value, int scale) throws SQLException {
        if (value == null || value.length() == 0) return null;
        try {
            BigDecimal d = new BigDecimal(value.trim());
            // Rounds half up when a scale is given: "2.345" at scale 2 gives 2.35, and "-2.345"
            // gives -2.35.
            return scale == 255 ? d : d.setScale(scale, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            // The message keeps the untrimmed text inside brackets, so stray spaces show.
            throw new DriverSQLException("Bad number format: [" + value + "].");
        }
    }

    protected double toDouble(String value, int scale) throws SQLException {
        BigDecimal d = toBigDecimal(value, scale);
        // Missing text reads as 0, as in toLong; a long digit string may lose precision in the
        // conversion to double.
        return d == null ? 0 : d.doubleValue();
    }

    protected float toFloat(String value, int scale) throws SQLException {
        return (float) toDouble(value, scale);
    }

    /**
     * The one-argument forms pass a null calendar, which makes parseDateTime use the JVM's default
     * zone.
     */
    protected Date toDate(String value) throws SQLException { return toDate(value, null); }
    protected Date toDate(String value, Calendar cal) throws SQLException {
        java.util.Date d = parseDateTime(value, cal);
        // The parsed instant is wrapped as it is; its time of day is kept, so "2011-05-03
        // 14:22:10" still holds 14:22:10.
        return d == null ? null : new Date(d.getTime());
    }
    protected Time toTime(String value) throws SQLException { return toTime(value, null); }
    protected Time toTime(String value, Calendar cal) throws SQLException {
        // A bare time such as "09:30:15" becomes "1970-01-01 09:30:15", so the Time carries that
        // date; a full date-time is parsed as given.
        if (value != null && value.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) value = "1970-01-01 " + value;
        java.util.Date d = parseDateTime(value, cal);
        return d == null ? null : new Time(d.getTime());
    }
    protected Timestamp toTimestamp(String value) throws SQLException { return toTimestamp(value, null); }
    protected Timestamp toTimestamp(String value, Calendar cal) throws SQLException {
        java.util.Date d = parseDateTime(value, cal);
        return d == null ? null : new Timestamp(d.getTime());
    }

    /**
     * Reads the service's date-times: "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss" or the ISO form with a
     * T separator. A trailing Z reads the value as UTC; otherwise it is read in the calendar's zone,
     * or the local zone when no calendar is given.
     */
    private static java.util.Date parseDateTime(String value, Calendar cal) throws SQLException {
        // Null or blank text gives null, so the date getters return null instead of throwing.
        if (value == null || value.trim().length() == 0) return null;
        // Replacing T turns the ISO form into the space-separated one; every T in the text is
        // replaced, not only the separator.
        String v = value.trim().replace('T', ' ');
        boolean utc = v.endsWith("Z");
        // With a trailing Z, "2011-05-03T14:22:10.123Z" becomes "2011-05-03 14:22:10.123" here and
        // is later read as UTC.
        if (utc) v = v.substring(0, v.length() - 1);
        int dot = v.indexOf('.');
        // Fractional seconds are cut, not rounded: ".123" above leaves "2011-05-03 14:22:10", so
        // the result has no milliseconds.
        if (dot > 0) v = v.substring(0, dot);
        // A date alone, ten characters long, becomes midnight so one pattern can read it.
        if (v.length() == 10) v = v + " 00:00:00";
        // Length 16 means minutes only, as in "2011-05-03 14:22"; any other length is tried
        // against the pattern with seconds.
        SimpleDateFormat f = new SimpleDateFormat(v.length() == 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss");
        // Strict parsing rejects fields out of range, so "2011-02-30" fails instead of rolling
        // over into March.
        f.setLenient(false);
        // The Z zone takes precedence over any calendar passed in.
        if (utc) f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        else if (cal != null) f.setTimeZone(cal.getTimeZone());
        try {
            return f.parse(v);
        } catch (ParseException e) {
            // The ParseException is replaced by DriverSQLException, whose message carries the
            // original, untrimmed text.
            throw new DriverSQLException("Cannot parse " + value);
        }
    }

    /**
     * Converts a value to the Java type of its column's SQL type.
     */
    protected Object toObject(String value, int columnIndex) throws SQLException {
        // Null text gives null before the metadata is asked, so every column type maps null to
        // null.
        if (value == null) return null;
        // The type comes from getMetaData on every call, so the subclass's metadata decides the
        // Java class returned.
        switch (getMetaData().getColumnType(columnIndex)) {
            case Types.BIT:
            // Same rule as getBoolean, so "1" and "TRUE" give Boolean.TRUE and anything else
            // Boolean.FALSE.
            case Types.BOOLEAN: return Boolean.valueOf(value.equalsIgnoreCase("true") || value.equals("1"));
            case Types.TINYINT:
            case Types.SMALLINT:
            // TINYINT and SMALLINT come back as Integer, not Byte or Short.
            case Types.INTEGER: return Integer.valueOf(toInt(value));
            case Types.BIGINT: return Long.valueOf(toLong(value));
            case Types.REAL:
            case Types.FLOAT:
            // REAL and FLOAT also come back as Double, converted at the text's own scale.
            case Types.DOUBLE: return Double.valueOf(toDouble(value, 255));
            case Types.NUMERIC:
            // DECIMAL and NUMERIC keep the text's own scale: "10.500" gives 10.500.
            case Types.DECIMAL: return toBigDecimal(value, 255);
            case Types.DATE: return toDate(value);
            case Types.TIME: return toTime(value);
            case Types.TIMESTAMP: return toTimestamp(value);
            // Any other type, such as VARCHAR, returns the text itself.
            default: return value;
        }
    }

    /**
     * Returns the flag as the subclass's getString last left it.
     */
    public boolean wasNull() throws SQLException { return wasNull; }
    /**
     * close only sets the flag that isClosed reports; nothing else is released.
     */
    public void close() throws SQLException { closed = true; }
    public boolean isClosed() throws SQLException { return closed; }
    public Statement getStatement() throws SQLException { return statement; }
    /**
     * getRow, isBeforeFirst and isFirst read position alone: before the first next, getRow is 0
     * and isBeforeFirst is true.
     */
    public int getRow() throws SQLException { return position; }
    /**
     * isFirst is true only while position is 1, after exactly one successful next.
     */
    public boolean isBeforeFirst() throws SQLException { return position == 0; }
    public boolean isFirst() throws SQLException { return position == 1; }
    /**
     * Neither is answered from position; both throw the exception DriverSQLException.notSupported
     * builds.
     */
    public boolean isAfterLast() throws SQLException { throw DriverSQLException.notSupported(); }
    public boolean isLast() throws SQLException { throw DriverSQLException.notSupported(); }
    public int getType() throws SQLException { return ResultSet.TYPE_FORWARD_ONLY; }
    public int getConcurrency() throws SQLException { return ResultSet.CONCUR_READ_ONLY; }
    public int getHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public int getFetchDirection() throws SQLException { return ResultSet.FETCH_FORWARD; }
    /**
     * Only FETCH_FORWARD is accepted; any other direction throws, in line with TYPE_FORWARD_ONLY
     * from getType.
     */
    public void setFetchDirection(int direction) throws SQLException { if (direction != ResultSet.FETCH_FORWARD) throw DriverSQLException.notSupported(); }
    public int getFetchSize() throws SQLException { return 0; }
    /**
     * The hint is accepted and ignored, and getFetchSize keeps answering 0.
     */
    public void setFetchSize(int rows) throws SQLException { }
    /**
     * No warnings are kept: getWarnings always returns null and clearWarnings does nothing.
     */
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }

    /**
     * unwrap is left to DriverSQLException.unwrap; isWrapperFor answers true for any interface or
     * class this object implements or extends.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { return DriverSQLException.unwrap(this, iface); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

    /**
     * From here every scroll, update, insert, delete, stream, LOB and typed getObject method
     * throws the not-supported exception without moving the cursor.
     */
    public boolean absolute(int p0) throws SQLException { throw DriverSQLException.notSupported(); }
    public void afterLast() throws SQLException { throw DriverSQLException.notSupported(); }
    public void beforeFirst() throws SQLException { throw DriverSQLException.notSupported(); }
    public void cancelRowUpdates() throws SQLException { throw DriverSQLException.notSupported(); }
    public void deleteRow() throws SQLException { throw DriverSQLException.notSupported(); }
    public boolean first() throws SQLException { throw DriverSQLException.notSupported(); }
    public Array getArray(int columnIndex) throws SQLException { throw DriverSQLException.notSupported(); }
    public InputStream getAsciiStream(int columnIndex) throws SQLException { throw DriverSQLException.notSupported(); }
    /**
     * The form with a scale argument is not supported, though getBigDecimal without a scale is.
     */
    public BigDecimal getBigDecimal(int columnIndex, int p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public InputStream getBinaryStream(int columnIndex) throws SQLException { throw DriverSQLException.notSupported(); }
    public Blob getBlob(int columnIndex) throws SQLException { throw DriverSQLException.notSupported(); }
    public Reader getCharacterStream(int columnIndex) throws SQLException { throw DriverSQLException.notSupported(); }
    public Clob getClob(int columnIndex) throws SQLException { throw DriverSQLException.notSupported(); }
    public String getCursorName() throws SQLException { throw DriverSQLException.notSupported(); }
    public Reader getNCharacterStream(int columnIndex) throws SQLException { throw DriverSQLException.notSupported(); }
    public NClob getNClob(int columnIndex) throws SQLException { throw DriverSQLException.notSupported(); }
    /**
     * getObject with a Class or a type map is not supported; only the one-argument getObject
     * converts values.
     */
    public <T> T getObject(int columnIndex, Class<T> p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public Object getObject(int columnIndex, Map<String, Class<?>> p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public Ref getRef(int columnIndex) throws SQLException { throw DriverSQLException.notSupported(); }
    public RowId getRowId(int columnIndex) throws SQLException { throw DriverSQLException.notSupported(); }
    public SQLXML getSQLXML(int columnIndex) throws SQLException { throw DriverSQLException.notSupported(); }
    public URL getURL(int columnIndex) throws SQLException { throw DriverSQLException.notSupported(); }
    public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw DriverSQLException.notSupported(); }
    /**
     * Inserting, deleting and updating rows throws, in line with CONCUR_READ_ONLY from
     * getConcurrency.
     */
    public void insertRow() throws SQLException { throw DriverSQLException.notSupported(); }
    public boolean last() throws SQLException { throw DriverSQLException.notSupported(); }
    public void moveToCurrentRow() throws SQLException { throw DriverSQLException.notSupported(); }
    public void moveToInsertRow() throws SQLException { throw DriverSQLException.notSupported(); }
    /**
     * previous, relative and the other cursor moves throw, in line with TYPE_FORWARD_ONLY; next is
     * the only way to move.
     */
    public boolean previous() throws SQLException { throw DriverSQLException.notSupported(); }
    public void refreshRow() throws SQLException { throw DriverSQLException.notSupported(); }
    public boolean relative(int p0) throws SQLException { throw DriverSQLException.notSupported(); }
    public boolean rowDeleted() throws SQLException { throw DriverSQLException.notSupported(); }
    public boolean rowInserted() throws SQLException { throw DriverSQLException.notSupported(); }
    public boolean rowUpdated() throws SQLException { throw DriverSQLException.notSupported(); }
    /**
     * The update methods, by label and by index, throw before looking at their arguments, so even
     * an unknown label gives the not-supported exception and not a lookup error.
     */
    public void updateArray(String p0, Array p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateArray(int p0, Array p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateAsciiStream(String p0, InputStream p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateAsciiStream(int p0, InputStream p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBinaryStream(String p0, InputStream p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBinaryStream(int p0, InputStream p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBlob(String p0, InputStream p1, long p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBlob(String p0, InputStream p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBlob(String p0, Blob p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBlob(int p0, InputStream p1, long p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBlob(int p0, InputStream p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBlob(int p0, Blob p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBoolean(String p0, boolean p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBoolean(int p0, boolean p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateByte(String p0, byte p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateByte(int p0, byte p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBytes(String p0, byte[] p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateBytes(int p0, byte[] p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateCharacterStream(String p0, Reader p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateCharacterStream(int p0, Reader p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateClob(String p0, Reader p1, long p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateClob(String p0, Reader p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateClob(String p0, Clob p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateClob(int p0, Reader p1, long p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateClob(int p0, Reader p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateClob(int p0, Clob p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateDate(String p0, Date p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateDate(int p0, Date p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateDouble(String p0, double p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateDouble(int p0, double p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateFloat(String p0, float p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateFloat(int p0, float p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateInt(String p0, int p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateInt(int p0, int p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateLong(String p0, long p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateLong(int p0, long p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateNCharacterStream(String p0, Reader p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateNCharacterStream(int p0, Reader p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateNClob(String p0, Reader p1, long p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateNClob(String p0, Reader p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateNClob(String p0, NClob p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateNClob(int p0, Reader p1, long p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateNClob(int p0, Reader p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateNClob(int p0, NClob p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateNString(String p0, String p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateNString(int p0, String p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateNull(String p0) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateNull(int p0) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateObject(String p0, Object p1, int p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateObject(String p0, Object p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateObject(int p0, Object p1, int p2) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateObject(int p0, Object p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateRef(String p0, Ref p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateRef(int p0, Ref p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateRow() throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateRowId(String p0, RowId p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateRowId(int p0, RowId p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateSQLXML(String p0, SQLXML p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateSQLXML(int p0, SQLXML p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateShort(String p0, short p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateShort(int p0, short p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateString(String p0, String p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateString(int p0, String p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateTime(String p0, Time p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateTime(int p0, Time p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateTimestamp(String p0, Timestamp p1) throws SQLException { throw DriverSQLException.notSupported(); }
    public void updateTimestamp(int p0, Timestamp p1) throws SQLException { throw DriverSQLException.notSupported(); }
    /**
     * Each label getter finds the 1-based index with findColumn and calls the index form, so it
     * throws first if the label is unknown and otherwise behaves as the index form, throwing too
     * where that form is not supported.
     */
    public Array getArray(String columnLabel) throws SQLException { return getArray(findColumn(columnLabel)); }
    public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
    /**
     * With a scale, the label form reaches the unsupported scale form and throws after resolving
     * the label.
     */
    public BigDecimal getBigDecimal(String columnLabel, int p1) throws SQLException { return getBigDecimal(findColumn(columnLabel), p1); }
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
    public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }
    public Blob getBlob(String columnLabel) throws SQLException { return getBlob(findColumn(columnLabel)); }
    public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
    public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
    public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
    public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
    public Clob getClob(String columnLabel) throws SQLException { return getClob(findColumn(columnLabel)); }
    public Date getDate(String columnLabel, Calendar p1) throws SQLException { return getDate(findColumn(columnLabel), p1); }
    public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
    public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
    public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
    public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
    public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
    public Reader getNCharacterStream(String columnLabel) throws SQLException { return getNCharacterStream(findColumn(columnLabel)); }
    public NClob getNClob(String columnLabel) throws SQLException { return getNClob(findColumn(columnLabel)); }
    public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }
    /**
     * With a Class, the label form delegates to the unsupported index form, so it throws after a
     * successful findColumn.
     */
    public <T> T getObject(String columnLabel, Class<T> p1) throws SQLException { return getObject(findColumn(columnLabel), p1); }
    public Object getObject(String columnLabel, Map<String, Class<?>> p1) throws SQLException { return getObject(findColumn(columnLabel), p1); }
    public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
    public Ref getRef(String columnLabel) throws SQLException { return getRef(findColumn(columnLabel)); }
    public RowId getRowId(String columnLabel) throws SQLException { return getRowId(findColumn(columnLabel)); }
    public SQLXML getSQLXML(String columnLabel) throws SQLException { return getSQLXML(findColumn(columnLabel)); }
    public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
    /**
     * Uses the subclass's findColumn and getString, so label-matching rules such as case are
     * theirs.
     */
    public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    public Time getTime(String columnLabel, Calendar p1) throws SQLException { return getTime(findColumn(columnLabel), p1); }
    public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
    public Timestamp getTimestamp(String columnLabel, Calendar p1) throws SQLException { return getTimestamp(findColumn(columnLabel), p1); }
    public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
    public URL getURL(String columnLabel) throws SQLException { return getURL(findColumn(columnLabel)); }
    /**
     * Like the stream and LOB getters above it, this last label form only resolves the label
     * before the index form throws.
     */
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { return getUnicodeStream(findColumn(columnLabel)); }
}
