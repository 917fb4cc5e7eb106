/*
 * Implements a JDBC callable statement on top of the prepared statement base class. Input values
 * set by index or by name go to the superclass and are also appended to the options parameter
 * list; named entries are kept unique per case-insensitive name. After `execute` or
 * `executeQuery`, `fetchResultSet` keeps the first row of the result, and the output getters read
 * from that row by parameter name. Each getter first passes `checkOutParameter`, which needs an
 * executed statement and a parameter mode of 4. Parameter metadata is built lazily from the parsed
 * query. Stream, LOB, URL, array, ref, row id and XML accessors throw "Feature is not supported.".
 */
package ValviTec;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLXML;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;

public class CrmCallableStatement extends PreparedStatementImpl implements CallableStatement
{
	/**
	 * Built on the first call to `getParameterMetaData` and reused afterwards, so parameter names
	 * and count come from the query as first parsed.
	 */
	private CrmParameterMetaData parameterMetaData = null;
	/**
	 * Holds the result positioned on its first row after an execution. It is null before any
	 * execution, after `close` or `clearParameters`, and when the result had no rows; every output
	 * getter throws "Result set is not ready." while it is null.
	 */
	private ResultSet resultSet = null;
	/**
	 * Upper-cased names already set through the named setters. `clearExistingParameter` scans the
	 * parameter list only for names found here; `clearParameters` empties it.
	 */
	private HashSet<String> registeredNames = new HashSet<String>();

	public CrmCallableStatement(String query, SqlContext context)
		throws SQLException
	{
		super(query, context);
		this.options.resultSetType = 4;

		this.options.config.setFlags(4);
	}

	/**
	 * Delegates to `getString`, so national-character values get no separate handling.
	 */
	public String getNString(int parameterIndex) throws SQLException
	{
		return getString(parameterIndex);
	}

	public String getNString(String parameterName) throws SQLException
	{
		return getString(parameterName);
	}

	/**
	 * Maps the 1-based index to the parameter name from metadata, then reads the column of that
	 * name from the output row. For example, index 2 of a query whose second parameter is "Total"
	 * reads column "Total".
	 */
	public String getString(int parameterIndex) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getString(paramName);
	}

	/**
	 * The name check in `checkOutParameter` is case-insensitive, but the result set lookup uses
	 * the name exactly as the caller gave it.
	 */
	public String getString(String parameterName) throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getString(parameterName);
	}

	/**
	 * Validates the index before touching metadata, so an invalid index changes nothing. The SQL
	 * type is then passed to `setParameterMode` for that index.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType)
		throws SQLException
	{
		CrmParameterMetaData md = null;
		validateParameterIndex(parameterIndex);
		md = (CrmParameterMetaData)getParameterMetaData();

		md.setParameterMode(parameterIndex, sqlType);
	}

	/**
	 * Resolves the name case-insensitively through `findParameterIndex`, which throws when no
	 * parameter matches.
	 */
	public void registerOutParameter(String parameterName, int sqlType)
		throws SQLException
	{
		CrmParameterMetaData md = null;
		int i = findParameterIndex(parameterName);
		md = (CrmParameterMetaData)getParameterMetaData();

		md.setParameterMode(i, sqlType);
	}

	/**
	 * The scale and type-name overloads ignore their extra argument and register only the SQL
	 * type.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, int scale)
		throws SQLException
	{
		registerOutParameter(parameterIndex, sqlType);
	}

	public void registerOutParameter(int parameterIndex, int sqlType, String typeName)
		throws SQLException
	{
		registerOutParameter(parameterIndex, sqlType);
	}

	public void registerOutParameter(String parameterName, int sqlType, int scale)
		throws SQLException
	{
		registerOutParameter(parameterName, sqlType);
	}

	public void registerOutParameter(String parameterName, int sqlType, String typeName)
		throws SQLException
	{
		registerOutParameter(parameterName, sqlType);
	}

	/**
	 * The name is resolved before any other check, so an unknown name is reported even when no
	 * result is ready yet.
	 */
	private void checkOutParameter(String name) throws SQLException
	{
		int idx = findParameterIndex(name);

		checkOutParameter(idx);
	}

	/**
	 * Checks run in a fixed order: result readiness, then index range, then that the parameter's
	 * mode is 4.
	 */
	private void checkOutParameter(int parameterIndex) throws SQLException
	{
		if (this.resultSet == null) throw new DriverSQLException(CrmFaultFactory.format("Result set is not ready."));

		validateParameterIndex(parameterIndex);

		if (getParameterMetaData().getParameterMode(parameterIndex) != 4)
			throw new DriverSQLException(CrmFaultFactory.format("Parameter at index [{0}] is not an output parameter.", Integer.valueOf(parameterIndex)));
	}

	/**
	 * Scans parameters 1 through the count, comparing lower-cased names, and returns the first
	 * match. For example, "TOTAL" matches a parameter named "Total". The error message shows the
	 * lower-cased name.
	 */
	private int findParameterIndex(String name)
		throws SQLException
	{
		CrmParameterMetaData md = (CrmParameterMetaData)getParameterMetaData();
		name = name.toLowerCase();
		int max = md.getParameterCount();
		for (int i = 1; i <= max; i++)
		{
			String current = md.getParameterName(i);
			if (current.toLowerCase().equals(name)) return i;
		}
		throw new DriverSQLException(CrmFaultFactory.format("No parameter named [{0}] was found.", new Object[] { name }));
	}

	/**
	 * Validates the index first, so an out-of-range index throws before the name lookup.
	 */
	private String getParameterName(int parameterIndex) throws SQLException
	{
		validateParameterIndex(parameterIndex);

		return ((CrmParameterMetaData)getParameterMetaData()).getParameterName(parameterIndex);
	}

	/**
	 * Stream setters by name are not supported and always throw.
	 */
	public void setAsciiStream(String parameterName, InputStream x, int length)
		throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	/**
	 * Stores the value in the superclass with the value's class as its type. It also records the
	 * index through `registerIndex` and appends an entry whose name is the decimal index, for
	 * example "3".
	 */
	private void addIndexedValue(int parameterIndex, Object value)
	{
		Integer index = Integer.valueOf(parameterIndex);
		// The value's runtime class is passed as the parameter type, or null for a null value.
		super.setParameter(index, value, value == null ? null : value.getClass());

		registerIndex(parameterIndex);
		options.getParameters().add(new ParameterEntry(parameterIndex + "", value));
	}

	/**
	 * Sets the superclass value, removes any earlier entry with the same name, then appends the
	 * new one. Only this path and `setNull` remove old entries, so the list keeps at most one
	 * entry per named parameter.
	 */
	private void addNamedValue(String name, Object value)
	{
		super.setParameter(name, value, value == null ? null : value.getClass());
		clearExistingParameter(name);
		options.getParameters().add(new ParameterEntry(name, value));
	}

	// Removes an earlier entry with the same name (case-insensitive) before it is set again.
	private void clearExistingParameter(String name)
	{
		String uname = name.toUpperCase();
		// A name seen for the first time needs no scan. Adding it afterwards makes the next set of
		// that name remove this entry. For example, `setInt("Id",1)` followed by `setInt("ID",2)`
		// removes the "Id" entry and appends "ID" with value 2.
		if (this.registeredNames.contains(uname))
			for (int i = 0; i < options.getParameters().size(); i++)
			{
				ParameterEntry pe = options.getParameters().get(i);
				if (pe.name.toUpperCase().equals(uname))
				{
					options.getParameters().remove(i);
					break;
				}
			}
		this.registeredNames.add(uname);
	}

	public void setBigDecimal(String name, BigDecimal bd)
		throws SQLException
	{
		addNamedValue(name, bd);
	}

	public void setBinaryStream(String name, InputStream stream, int length)
		throws SQLException
	{
		throw new DriverSQLException("Feature is not supported.");
	}

	public void setBoolean(String name, boolean value)
		throws SQLException
	{
		addNamedValue(name, Boolean.valueOf(value));
	}

	public void setByte(String name, byte value)
		throws SQLException
	{
		addNamedValue(name, Byte.valueOf(value));
	}

	public void setBytes(String name, byte[] value)
		throws SQLException
	{
		String s = "";
		// Concatenates the signed decimal value of each byte with no separator, and the result is
		// sent as a String. For example, {1,-2,3} becomes "1-23".
		for (byte b : value) s = s + String.valueOf(b);
		addNamedValue(name, s);
	}

	public void setCharacterStream(String name, Reader stream, int length)
		throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setDate(String name, Date date)
		throws SQLException
	{
		addNamedValue(name, date);
	}

	/**
	 * The calendar's current time replaces the instant held in the caller's Date object, which is
	 * changed in place before it is stored.
	 */
	public void setDate(String name, Date value, Calendar cal)
		throws SQLException
	{
		value.setTime(cal.getTimeInMillis());
		addNamedValue(name, value);
	}

	public void setDouble(String name, double value)
		throws SQLException
	{
		addNamedValue(name, Double.valueOf(value));
	}

	public void setFloat(String name, float value)
		throws SQLException
	{
		addNamedValue(name, Float.valueOf(value));
	}

	public void setInt(String name, int value)
		throws SQLException
	{
		addNamedValue(name, Integer.valueOf(value));
	}

	public void setLong(String name, long value)
		throws SQLException
	{
		addNamedValue(name, Long.valueOf(value));
	}

	public void setNString(String name, String value)
		throws SQLException
	{
		setString(name, value);
	}

	/**
	 * Clears the superclass value and any earlier named entry without appending a new one. The SQL
	 * type argument is ignored.
	 */
	public void setNull(String name, int value)
		throws SQLException
	{
		super.setParameter(name, null, null);
		clearExistingParameter(name);
	}

	public void setNull(String name, int value, String type)
		throws SQLException
	{
		super.setParameter(name, null, null);
		clearExistingParameter(name);
	}

	/**
	 * The type and scale arguments of the `setObject` overloads are ignored; the stored type is
	 * the value's runtime class.
	 */
	public void setObject(String name, Object value)
		throws SQLException
	{
		addNamedValue(name, value);
	}

	public void setObject(String name, Object value, int type)
		throws SQLException
	{
		addNamedValue(name, value);
	}

	public void setObject(String name, Object value, int type, int scale)
		throws SQLException
	{
		addNamedValue(name, value);
	}

	public void setShort(String name, short value)
		throws SQLException
	{
		addNamedValue(name, Short.valueOf(value));
	}

	public void setString(String name, String value)
		throws SQLException
	{
		addNamedValue(name, value);
	}

	public void setTime(String name, Time value)
		throws SQLException
	{
		addNamedValue(name, value);
	}

	public void setTime(String name, Time value, Calendar cal)
		throws SQLException
	{
		// Like `setDate` with a calendar, this overwrites the caller's Time with the calendar's
		// time in milliseconds.
		value.setTime(cal.getTimeInMillis());
		addNamedValue(name, value);
	}

	public void setTimestamp(String name, Timestamp value)
		throws SQLException
	{
		addNamedValue(name, value);
	}

	public void setTimestamp(String name, Timestamp value, Calendar cal)
		throws SQLException
	{
		// The caller's Timestamp is changed in place to the calendar's time before it is stored.
		value.setTime(cal.getTimeInMillis());
		addNamedValue(name, value);
	}

	public void setURL(String name, URL url)
		throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	/**
	 * Range checking and its exception are left to the metadata's `validateIndex`.
	 */
	private void validateParameterIndex(int parameterIndex) throws SQLException
	{
		((CrmParameterMetaData)getParameterMetaData()).validateIndex(parameterIndex);
	}

	/**
	 * Each indexed setter validates first, so an out-of-range index stores nothing in the
	 * superclass or the parameter list.
	 */
	public void setFloat(int parameterIndex, float value)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		addIndexedValue(parameterIndex, Float.valueOf(value));
	}

	public void setInt(int parameterIndex, int value)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		addIndexedValue(parameterIndex, Integer.valueOf(value));
	}

	public void setLong(int parameterIndex, long value)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		addIndexedValue(parameterIndex, Long.valueOf(value));
	}

	public void setObject(int parameterIndex, Object value)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		addIndexedValue(parameterIndex, value);
	}

	public void setShort(int parameterIndex, short value)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		addIndexedValue(parameterIndex, Short.valueOf(value));
	}

	public void setString(int parameterIndex, String value)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		addIndexedValue(parameterIndex, value);
	}

	public void setTime(int parameterIndex, Time value)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		addIndexedValue(parameterIndex, value);
	}

	public void setTime(int parameterIndex, Time value, Calendar cal)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		// The Time value is overwritten with the calendar's time in milliseconds before storing.
		value.setTime(cal.getTimeInMillis());
		addIndexedValue(parameterIndex, value);
	}

	public void setTimestamp(int parameterIndex, Timestamp value)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		addIndexedValue(parameterIndex, value);
	}

	public void setTimestamp(int parameterIndex, Timestamp value, Calendar cal)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		value.setTime(cal.getTimeInMillis());
		addIndexedValue(parameterIndex, value);
	}

	public void setDate(int parameterIndex, Date value)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		addIndexedValue(parameterIndex, value);
	}

	/**
	 * The calendar argument is not applied here; the date is stored as given.
	 */
	public void setDate(int parameterIndex, Date value, Calendar cal)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		addIndexedValue(parameterIndex, value);
	}

	public void setDouble(int parameterIndex, double value)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		addIndexedValue(parameterIndex, Double.valueOf(value));
	}

	public void setByte(int parameterIndex, byte value)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		addIndexedValue(parameterIndex, Byte.valueOf(value));
	}

	public void setBytes(int parameterIndex, byte[] value)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		// Uses the same separator-free decimal concatenation as the named `setBytes`.
		String s = "";
		for (byte b : value) s = s + String.valueOf(b);
		addIndexedValue(parameterIndex, s);
	}

	public void setBoolean(int parameterIndex, boolean value)
		throws SQLException
	{
		validateParameterIndex(parameterIndex);

		addIndexedValue(parameterIndex, Boolean.valueOf(value));
	}

	/**
	 * Reads the typed column from the output row by the parameter's name. The other typed getters
	 * by index follow the same pattern.
	 */
	public int getInt(int parameterIndex) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getInt(paramName);
	}

	public int getInt(String parameterName) throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getInt(parameterName);
	}

	public Array getArray(int parameterIndex) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public Array getArray(String parameterName) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getBigDecimal(paramName);
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getBigDecimal(parameterName);
	}

	/**
	 * The scale is passed unchanged to the result set's `getBigDecimal`.
	 */
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getBigDecimal(paramName, scale);
	}

	public Blob getBlob(int parameterIndex) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public Blob getBlob(String parameterName) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public boolean getBoolean(int parameterIndex) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getBoolean(paramName);
	}

	public boolean getBoolean(String parameterName) throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getBoolean(parameterName);
	}

	public byte getByte(int parameterIndex) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getByte(paramName);
	}

	public byte getByte(String parameterName) throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getByte(parameterName);
	}

	public byte[] getBytes(int parameterIndex) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public byte[] getBytes(String parameterName) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public Clob getClob(int parameterIndex) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public Clob getClob(String parameterName) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public Date getDate(int parameterIndex) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getDate(paramName);
	}

	public Date getDate(String parameterName) throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getDate(parameterName);
	}

	public Date getDate(int parameterIndex, Calendar cal) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getDate(paramName, cal);
	}

	public Date getDate(String parameterName, Calendar cal) throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getDate(parameterName, cal);
	}

	public double getDouble(int parameterIndex) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getDouble(paramName);
	}

	public double getDouble(String parameterName) throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getDouble(parameterName);
	}

	public float getFloat(int parameterIndex) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getFloat(paramName);
	}

	public float getFloat(String parameterName) throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getFloat(parameterName);
	}

	public long getLong(int parameterIndex) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getLong(paramName);
	}

	public long getLong(String parameterName) throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getLong(parameterName);
	}

	/**
	 * Resolves the index to a name, then goes through `getStoredProcObject`, which repeats the
	 * output-parameter check by name.
	 */
	public Object getObject(int parameterIndex) throws SQLException
	{
		checkOutParameter(parameterIndex);
		return getStoredProcObject(getParameterName(parameterIndex));
	}

	public Object getObject(String parameterName) throws SQLException
	{
		checkOutParameter(parameterName);
		return getStoredProcObject(parameterName);
	}

	/**
	 * Reads the raw column first. A null value is returned without looking at the parameter type;
	 * otherwise the value is read again through the typed getter chosen by the switch.
	 */
	public Object getStoredProcObject(String name) throws SQLException
	{
		checkOutParameter(name);
		Object value = this.resultSet.getObject(name);

		if (value == null) return null;
		int idx = findParameterIndex(name);
		// maps the java.sql.Types code of the parameter to the matching getter
		switch (((CrmParameterMetaData)getParameterMetaData()).getParameterType(idx))
		{
			// NUMERIC and DECIMAL are read as text. An empty string gives zero, "12.50" gives
			// 12.50, and text that does not parse throws.
			case 2:
			case 3:
				String svalue = getString(name);
				if (svalue != null)
				{
					if (svalue.length() == 0) return new BigDecimal(0);
					try
					{
						return new BigDecimal(svalue);
					}
					catch (NumberFormatException ex)
					{
						// The message shows the parameter name, not the text that failed to parse.
						throw new DriverSQLException(CrmFaultFactory.format("Bad number format: [{0}].", new Object[] { name, name }));
					}
				}

				// Reached when the text read is null.
				return null;
			// TINYINT, INTEGER and SMALLINT are all returned as an Integer.
			case -6:
			case 4:
			case 5:
				return Integer.valueOf(getInt(name));
			case -5:
				return Long.valueOf(getLong(name));
			// FLOAT and REAL are returned as a Float; DOUBLE, in the next case, as a Double.
			case 6:
			case 7:
				return Float.valueOf(getFloat(name));
			case 8:
				return Double.valueOf(getDouble(name));
			case 91:
				return getDate(name);
			case 92:
				return getTime(name);
			case 93:
				return getTimestamp(name);
			// BOOLEAN and BIT both give a Boolean.
			case 16:
				return Boolean.valueOf(getBoolean(name));
			case -7:
				return Boolean.valueOf(getBoolean(name));

			// LONGVARCHAR, CHAR and VARCHAR are returned as a String.
			case -1:
			case 1:
			case 12:
				String strVal = getString(name);
				return strVal;
			// The binary types throw instead of returning bytes.
			case -4:
			case -3:
			case -2:
				throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
		}
		// Any type code not listed above falls back to the string value.
		return getString(name);
	}

	public Object getObject(int parameterIndex, Map<String, Class<?>> map)
		throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public Object getObject(String parameterName, Map<String, Class<?>> map)
		throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public Ref getRef(int parameterIndex) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public Ref getRef(String parameterName) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public short getShort(int parameterIndex) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getShort(paramName);
	}

	public short getShort(String parameterName) throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getShort(parameterName);
	}

	public Time getTime(int parameterIndex) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getTime(paramName);
	}

	public Time getTime(String parameterName) throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getTime(parameterName);
	}

	public Time getTime(int parameterIndex, Calendar cal) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getTime(paramName, cal);
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getTime(parameterName, cal);
	}

	public Timestamp getTimestamp(int parameterIndex) throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getTimestamp(paramName);
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getTimestamp(parameterName);
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar cal)
		throws SQLException
	{
		checkOutParameter(parameterIndex);
		String paramName = getParameterName(parameterIndex);
		return this.resultSet.getTimestamp(paramName, cal);
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal)
		throws SQLException
	{
		checkOutParameter(parameterName);
		return this.resultSet.getTimestamp(parameterName, cal);
	}

	public URL getURL(int parameterIndex) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public URL getURL(String parameterName) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public boolean wasNull() throws SQLException
	{
		// Returns false when there is no output row; otherwise it reports on the last value read
		// from that row.
		return (this.resultSet != null) && (this.resultSet.wasNull());
	}

	public void close() throws SQLException
	{
		// The superclass closes first; `closeResultSet` then drops the output row even if its own
		// close throws.
		super.close();

		closeResultSet();
	}

	public void clearParameters() throws SQLException
	{
		// The recorded names are forgotten along with the superclass parameters, and the output
		// row is dropped, so getters throw until the next execution.
		this.registeredNames.clear();

		super.clearParameters();

		closeResultSet();
	}

	public boolean execute() throws SQLException
	{
		// The superclass result is returned unchanged. The output row is loaded only after it, so
		// output getters work only after `execute` or `executeQuery`.
		boolean result = super.execute();

		fetchResultSet();

		return result;
	}

	public ResultSet executeQuery() throws SQLException
	{
		// The caller gets the superclass result set, while the output row comes from the
		// statement's current result set through `fetchResultSet`.
		ResultSet rs = super.executeQuery();

		fetchResultSet();

		return rs;
	}

	// Output parameter values are read from the first row of the result.
	private void fetchResultSet()
		throws SQLException
	{
		// Works on the underlying result set returned by `unwrap` rather than the wrapper.
		this.resultSet = ((AbstractResultSet)getResultSet()).unwrap();

		// With no rows, the result is closed and the field set to null, so getters report "Result
		// set is not ready." instead of reading past the end.
		if (!this.resultSet.next()) closeResultSet();
	}

	private void closeResultSet() throws SQLException
	{
		// The finally block clears the field even when `close` throws, so a failed close never
		// leaves a stale row behind.
		try { if (this.resultSet != null) this.resultSet.close(); } finally { this.resultSet = null; }
	}

	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		// Parsing is ensured first because the count and names are read from `parsed`.
		super.ensureParsed();

		if (this.parameterMetaData == null)
		{
			this.parameterMetaData = new CrmParameterMetaData(this.connection);

			// Names and count are filled only when the ParseSql setting is true (its default) and
			// the parsed query exists. Otherwise the metadata is created without them, and name
			// lookups in `findParameterIndex` find nothing.
			if ((Settings.instance.getBoolean("ParseSql", true)) && (this.parsed.getQuery() != null))
			{
				int cnt = this.parsed.getQuery().parameters.size();

				this.parameterMetaData.setParameterCount(cnt);
				this.parameterMetaData.setParameterNames(this.parsed.getQuery().parameters);
			}
		}

		return this.parameterMetaData;
	}

	/**
	 * Typed object conversion is not supported for either parameter form.
	 */
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	/**
	 * The stream, LOB, row id, XML and character stream accessors from here to the end all throw
	 * "Feature is not supported.".
	 */
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public RowId getRowId(int parameterIndex) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public RowId getRowId(String parameterName) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setRowId(String parameterName, RowId x) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setNCharacterStream(String parameterName, Reader value) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setNClob(String parameterName, NClob value) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setClob(String parameterName, Reader reader) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setClob(String parameterName, Clob x) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setBlob(String parameterName, Blob x) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setBlob(String parameterName, InputStream inputStream) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public NClob getNClob(int parameterIndex) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public NClob getNClob(String parameterName) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public Reader getCharacterStream(String parameterName) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}

	public Reader getCharacterStream(int parameterIndex) throws SQLException
	{
		throw new DriverSQLException(CrmFaultFactory.format("Feature is not supported."));
	}
}
