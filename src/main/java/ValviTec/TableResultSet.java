/*
 * Reads one page of query results at a time and serves them through the JDBC getters, binding each
 * result column to a value, a fixed condition value or a position in the current data row. The
 * constructor splits the incoming metadata into leading schema entries and data rows, then builds
 * the row set from the schema entries. It then optionally maps select aliases and extra value
 * sources, and binds columns in that order. Every getter reads through readString, which uses the
 * column bindings and the current rowIndex. moveNext advances rowIndex and, once a page is used
 * up, fetches the next page while a paging cookie exists, rebinding column positions against the
 * new page's name map.
 */
package ValviTec;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class TableResultSet extends AbstractResultSet {

	/**
	 * Maps column names to their position in a data row's value vector; keys may be lower-cased
	 * names, exact-case names or select aliases, so lookups try lower case first and then the
	 * exact name.
	 */
	private HashMap columnIndexByName;
	/**
	 * Keyed by zero-based result column ordinal; each value is either a ValueSource or a
	 * ConditionValue, and such columns are never read from the row values.
	 */
	private HashMap columnSources;
	/**
	 * One binding per schema row, so JDBC column index n is found at columns[n-1].
	 */
	private ColumnBinding [] columns;

	
	public TableResultSet(List<AttributeMetadata> metadata, QueryMetadata queryDetails, ConnectionInfo connection) throws Exception {
		this.columnIndexByName = new HashMap();
		this.columnSources = new HashMap();
		this.columns = null;
		connectionInfo = connection;
		// Only the leading run of entries carrying "@isschema" counts as schema; after the first
		// entry without it, every later entry goes to attributes even if it is marked as schema.
		List<AttributeMetadata> schema = new ArrayList<AttributeMetadata>();
		this.attributes = new ArrayList<AttributeMetadata>();
		
		boolean isSchemaItem = true;
		for (AttributeMetadata a : metadata) {
			if (isSchemaItem && a.get("@isschema") != null) {
				schema.add(a);
			} else {
				isSchemaItem = false;
				this.attributes.add(a);
			}
		}
		// metadata must hold at least one entry, because get(0) is read here to find the table
		// name.
		List table = this.connectionInfo.getSchemaTable(metadata.get(0).get("TableName") != null ? metadata.get(0).get("TableName") : null, schema);
		this.rowSet = new RowSet(table, this.connectionInfo, queryDetails.statement);

		// Take the column name to index map from the first data row
		if (attributes.size() > 0 && attributes.get(0).isDataRow()) {
			// The map is taken from the first data row only, so all rows of this page are assumed
			// to share one column layout.
			setColumnIndexes(((DataRow) attributes.get(0)).getColumnIndexes());
		}

		// A missing property is treated as "false", so alias and value-source mapping runs only
		// when the property equals "ColumnsOnly" in any letter case.
		String resultsIncludeSchema = connection.getProperty("ResultsIncludeSchema");
		if (null == resultsIncludeSchema) {
			resultsIncludeSchema = "false";
		}

		// mapColumns must run before loadColumns, because loadColumns reads the columnSources and
		// alias entries that mapColumns fills in.
		if (null != queryDetails.statement && resultsIncludeSchema.equalsIgnoreCase("ColumnsOnly")) {
			mapColumns(queryDetails.statement, table);
		}
		loadColumns(queryDetails.statement);
		initialize();
	}

	/**
	 * Builds one ColumnBinding per schema row, in schema order. A column whose ordinal has an
	 * entry in columnSources is bound to that source or condition. Otherwise the column is bound
	 * to the index found for its name in columnIndexByName. A name absent from that map leaves the
	 * ordinal as ColumnBinding sets it by default.
	 */
	private void loadColumns(SelectStatement queryDetails) throws Exception
	{
		String tableName = "";
		if (queryDetails != null) {
			tableName = queryDetails.tableName.toLowerCase();
		}

		columns = new ColumnBinding[this.rowSet.schemaRows.size()];
		for (int i = 0; i < this.rowSet.schemaRows.size(); i++) {
			Hashtable schemaRow = this.rowSet.schemaRows.get(i);
			ColumnBinding columnBinding = new ColumnBinding();

			//Load the name used to get the column value.
			columnBinding.columnName = (String)schemaRow.get("COLUMN_NAME");
			// The schema row may carry the name under either key; "COLUMN_NAME" wins when both are
			// present.
			if(StringUtil.isNullOrEmpty(columnBinding.columnName)) columnBinding.columnName = (String)schemaRow.get("ColumnName");

			//Columns bound to a value source or a condition value are not read from the row
			if (columnSources.containsKey(i)) {
				if (columnSources.get(i) instanceof ValueSource) {
					columnBinding.source = (ValueSource) columnSources.get(i);
					columnBinding.useSource = true;
					if (columnBinding.source != null) {
						columnBinding.useSource = columnBinding.useSource | columnBinding.source.getFunction().name.equalsIgnoreCase("SCOPE_IDENTITY");
					}
				} else {
					// Any entry that is not a ValueSource is cast to ConditionValue, since
					// mapColumns stores only these two kinds.
					columnBinding.condition = (ConditionValue) columnSources.get(i);
					columnBinding.useCondition = true;
				}

			//Otherwise store the index of the column in the row values
			} else if(!StringUtil.isNullOrEmpty(columnBinding.columnName)) {
				// The lower-cased key is tried first, so a map holding both "Name" and "name"
				// binds to the lower-cased entry.
				if (columnIndexByName.containsKey(columnBinding.columnName.toLowerCase())) {
					columnBinding.ordinal = (Integer)columnIndexByName.get(columnBinding.columnName.toLowerCase());
				} else if (columnIndexByName.containsKey(columnBinding.columnName)) {
					columnBinding.ordinal = (Integer)columnIndexByName.get(columnBinding.columnName);
				}
			}
			columns[i] = columnBinding;
		}
	}

	/**
	 * Rebinds every column to the new page's name map. Columns whose name is not found get -1,
	 * which readString turns into a null value. Source- and condition-bound columns are rebound
	 * too, but readString checks their source or condition first, so their ordinal is not used.
	 */
	private void resetColumnIndexes() throws Exception {
		for (ColumnBinding c : columns) {
			c.ordinal = -1;
			if(!StringUtil.isNullOrEmpty(c.columnName)) {
				Integer ordinal = (Integer)columnIndexByName.get(c.columnName.toLowerCase());
				if (ordinal == null) ordinal = (Integer)columnIndexByName.get(c.columnName);
				if (ordinal != null) c.ordinal = ordinal;
			}
		}
	}

	/**
	 * Runs once per result set for explicit column lists, and returns at once for a lone "*". Each
	 * selected column is matched, in order, to a value source, then a condition value, then a
	 * schema column of the same name. A schema match adds an alias to columnIndexByName. For
	 * example, with {id:0, name:1}, "name AS n" maps n to 1, while "title AS t", with title absent
	 * from the map, maps t to the next free index, 2.
	 */
	private void mapColumns(SelectStatement queryDetails, List<AttributeMetadata> schemaTable) throws Exception {
		{
			if (queryDetails.columns.size() == 1 && queryDetails.columns.get(0).name.equals("*")) return;

			if (queryDetails instanceof ColumnSelectStatement) {
				// The outer loop runs exactly once, because of the break after the inner loop. c
				// starts at -1 so that the first selected column gets ordinal 0, which matches the
				// loop index i in loadColumns.
				for (int c = -1; false == false; ) {
					for (QueryColumn column : queryDetails.columns) {
						c++;	// Ordinal position in result set.
						ValueSource source = null;

						if (this.connectionInfo != null)
						{
							source = this.connectionInfo.findValueSource(column.alias);
						}

						if (source != null) {
							this.columnSources.put(Integer.valueOf(c), source);
						} else {
							ConditionValue conditionSource = null;

							if (this.connectionInfo != null)
							{
								conditionSource = this.connectionInfo.findConditionValue(column.alias);
							}

							if (conditionSource != null) {
								this.columnSources.put(Integer.valueOf(c), conditionSource);
							} else {
								for (int columnsCount = 0; columnsCount < schemaTable.size(); columnsCount++) {
									// The comparison ignores letter case, and the first schema
									// column that matches ends the search.
									if (schemaTable.get(columnsCount).get("COLUMN_NAME").equalsIgnoreCase(column.name)) {
										// Only add the alias if it is not mapped yet.
										if (!this.columnIndexByName.containsKey(column.alias)) {
											if (columnIndexByName.containsKey(column.name.toLowerCase())) {
												// Reuse the index of the original column name ...
												this.columnIndexByName.put(column.alias, (Integer)(this.columnIndexByName.get(column.name.toLowerCase())));
											} else {
												// Otherwise append a new index ...
												this.columnIndexByName.put(column.alias, Integer.valueOf(this.columnIndexByName.size()));
											}
										}
										break;
									}
								}
							}
						}
					}
					break;
				}
			}
		}
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		// A rowIndex of -1 means next() has not yet moved onto a row.
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		try {
			int scale = 255;
			// The scale comes from the result metadata for any non-negative index; 255 is kept
			// only for negative indexes.
			if( columnIndex > -1 ) scale = getMetaData().getScale( columnIndex );
			return toBigDecimal(readString(columnIndex), scale);
		} catch (Exception e) {
			// Every failure, including parse errors from toBigDecimal, is rethrown as
			// DriverSQLException carrying only the original message.
			throw new DriverSQLException(e.getMessage());
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getBigDecimal(java.lang.String)
	 */
	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getBigDecimal(column);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getBoolean(int)
	 */
	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		try {		
			String value = readString(columnIndex);
			// Null and empty strings both give false without calling StringUtil.toBoolean;
			// readString has already set wasNull for a null value.
			if(value == null || value.equals("")) {
				return false;
			}
			return StringUtil.toBoolean(value.toString(), false);
		} catch (Exception e) {
			throw new DriverSQLException(e.getMessage());
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getBoolean(java.lang.String)
	 */
	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getBoolean(column);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getByte(int)
	 */
	@Override
	public byte getByte(int columnIndex) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		try {		
			String value = readString(columnIndex);
			// Null and empty values give 0; other text that cannot be parsed falls back to the
			// same default of 0 given to toByte.
			if(value == null || value.equals("")) {
				return (byte)0;
			}
			return StringUtil.toByte(value.toString(), (byte)0);
		} catch (Exception e) {
			throw new DriverSQLException(e.getMessage());
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getByte(java.lang.String)
	 */
	@Override
	public byte getByte(String columnLabel) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getByte(column);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getBytes(int)
	 */
	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		try {		
			// The string result is discarded; the call is kept for its side effects of updating
			// wasNull and raising the trial-mode and binding errors before readBytes runs.
			readString(columnIndex);
			return readBytes(Integer.valueOf(columnIndex));
		} catch (Exception e) {
			throw new DriverSQLException(e.getMessage());
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getBytes(java.lang.String)
	 */
	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getBytes(column);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getDate(int)
	 */
	@Override
	public Date getDate(int columnIndex) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		try {		
			return toDate(readString(columnIndex));
		} catch (Exception e) {
			throw new DriverSQLException(e.getMessage());
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getDate(java.lang.String)
	 */
	@Override
	public Date getDate(String columnLabel) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getDate(column);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getDate(int,
	 *      java.util.Calendar)
	 */
	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		try {
			return toDate(readString(columnIndex), cal);
		} catch (Exception e) {
			throw new DriverSQLException(e.getMessage());
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getDate(java.lang.String,
	 *      java.util.Calendar)
	 */
	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getDate(column, cal);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getDouble(int)
	 */
	@Override
	public double getDouble(int columnIndex) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		try {		
			int scale = 255;
			// Same scale rule as getBigDecimal: metadata scale for non-negative indexes, 255
			// otherwise.
			if( columnIndex > -1 ) scale = getMetaData().getScale( columnIndex );
			return toDouble(readString(columnIndex), scale);
		} catch (Exception e) {
			throw new DriverSQLException(e.getMessage());
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getDouble(java.lang.String)
	 */
	@Override
	public double getDouble(String columnLabel) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getDouble(column);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getFloat(int)
	 */
	@Override
	public float getFloat(int columnIndex) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		try {		
			int scale = 255;
			if( columnIndex > -1 ) scale = getMetaData().getScale( columnIndex );
			return toFloat(readString(columnIndex), scale);
		} catch (Exception e) {
			throw new DriverSQLException(e.getMessage());
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getFloat(java.lang.String)
	 */
	@Override
	public float getFloat(String columnLabel) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getFloat(column);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getInt(int)
	 */
	@Override
	public int getInt(int columnIndex) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		try {		
			return toInt(readString(columnIndex));
		} catch (Exception e) {
			throw new DriverSQLException(e.getMessage());
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getInt(java.lang.String)
	 */
	@Override
	public int getInt(String columnLabel) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getInt(column);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getLong(int)
	 */
	@Override
	public long getLong(int columnIndex) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		try {		
			return toLong(readString(columnIndex));
		} catch (Exception e) {
			throw new DriverSQLException(e.getMessage());
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getLong(java.lang.String)
	 */
	@Override
	public long getLong(String columnLabel) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getLong(column);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getObject(int)
	 */	
	@Override
	public Object getObject(int columnIndex) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		// When there is no row set or row list, null is returned without calling readString, so
		// wasNull keeps its previous value.
		if (this.rowSet == null || this.attributes == null || this.attributes.get(this.rowIndex) == null)
			return null;

		String value = null;
		try {
			value = readString(columnIndex);
		} catch (ConnectorException e) {
			throw new DriverSQLException(e.getMessage());
		}
		return toObject(value, columnIndex);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getObject(java.lang.String)
	 */
	@Override
	public Object getObject(String columnLabel) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getObject(column);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getShort(int)
	 */
	@Override
	public short getShort(int columnIndex) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		try {		
			return toShort(readString(columnIndex));
		} catch (Exception e) {
			throw new DriverSQLException(e.getMessage());
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getShort(java.lang.String)
	 */
	@Override
	public short getShort(String columnLabel) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getShort(column);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getString(int)
	 */
	@Override
	public String getString(int columnIndex) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		try {	
			return readString(columnIndex);
		} catch (Exception e) {
			throw new DriverSQLException(e.getMessage());
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getString(java.lang.String)
	 */
	@Override
	public String getString(String columnLabel) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getString(column);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getTime(int)
	 */
	@Override
	public Time getTime(int columnIndex) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		try {	
			return toTime(readString(columnIndex));
		} catch (Exception e) {
			throw new DriverSQLException(e.getMessage());
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getTime(java.lang.String)
	 */
	@Override
	public Time getTime(String columnLabel) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getTime(column);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getTime(int,
	 *      java.util.Calendar)
	 */
	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		try {
			return toTime(readString(columnIndex), cal);
		} catch (Exception e) {
			throw new DriverSQLException(e.getMessage());
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getTime(java.lang.String,
	 *      java.util.Calendar)
	 */
	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getTime(column, cal);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getTimestamp(int)
	 */
	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		if (Integer.valueOf(this.rowIndex) == Integer.valueOf(-1)) {
			throw new DriverSQLException(ErrorFactory.localize("You must iterate through the result set and check for the next row before reading from it."));				
		}
		String value = null;
		try {
			value = readString(columnIndex);
			return toTimestamp(value);
		} catch (Exception e) {
			// The message holds the raw text that failed to parse, or "null" when readString
			// itself threw before value was assigned.
			throw new DriverSQLException("Cannot parse " + value);
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getTimestamp(java.lang.String)
	 */
	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getTimestamp(column);
	}

	/**
	 * @see ValviTec.AbstractResultSet#getTimestamp(int,
	 *      java.util.Calendar)
	 */
	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		String value = null;
		try {
			// Unlike the other getters, this method has no rowIndex guard of its own; any failure,
			// including one in readString, surfaces as "Cannot parse".
			value = readString(columnIndex);
			return toTimestamp(value, cal);
		} catch (Exception e) {
			throw new DriverSQLException("Cannot parse " + value);
		}
	}

	/**
	 * @see ValviTec.AbstractResultSet#getTimestamp(java.lang.String,
	 *      java.util.Calendar)
	 */
	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal)
			throws SQLException {
		int column = findColumn(columnLabel);
		if (column < 0) {
			throw new DriverSQLException(ErrorFactory.localize("The column '{0}' was not found.", new Object[] {columnLabel}));
		}
		return getTimestamp(column, cal);
	}

	/**
	 * Resolves the text for a 1-based column index on the current row. The order of precedence is:
	 * a trial placeholder, then a bound value source, then a condition value, then the row value
	 * at the column's ordinal. Any case that yields no text returns null and sets wasNull.
	 */
	private String readString(int columnIndex) throws ConnectorException {
		wasNull = false;

		try {
			// The trial check reads metadata only for positive indexes, and any exception inside
			// it is swallowed so that the normal read still happens.
			if (columnIndex > 0) {
				int type = getMetaData().getColumnType(columnIndex);
				int size = getMetaData().getColumnDisplaySize(columnIndex);

				boolean ignoreTrial = ((ExtendedMetaData) getMetaData()).ignoresTrial(columnIndex);
				// The placeholder replaces a value only when it fits: the column must be VARCHAR
				// with a display size of at least 17, the placeholder's length. It also applies
				// only once the overall position, counted across pages, is past the trial row
				// limit.
				if (connectionInfo != null && connectionInfo.trialMode && this.position > connectionInfo.trialRowLimit && !ignoreTrial && type == java.sql.Types.VARCHAR && size >= "N/A-Trial Version".length() ) {
					return "N/A-Trial Version";
				}
			}
		} catch (Exception e) {}

		// columnIndex is 1-based, so JDBC column 3 uses columns[2]; index 0 or one beyond the
		// column count throws ArrayIndexOutOfBoundsException here.
		ColumnBinding cb = columns[columnIndex-1];
		AttributeMetadata row = attributes.get(rowIndex);

		String value = null;
		if (cb.source != null && cb.useSource) {
			value = cb.source.getValue(row);
		} else if (cb.condition != null && cb.useCondition) {
			value = cb.condition.value;
		} else if (row.isDataRow()) {
			Vector attributeList = ((DataRow)row).getValues();
			int ordinal = cb.ordinal;
			// An ordinal outside the value vector yields null rather than an exception. For
			// example, ordinal 5 on a row with 4 values, or ordinal -1 after resetColumnIndexes,
			// both give null. Rows that are not data rows also give null.
			value = ordinal > -1 && ordinal < attributeList.size() ? (String)attributeList.get(ordinal) : null;
		}

		if (value == null) {
			this.wasNull = true;
		}
		return value;
	}

	/**
	 * @see ValviTec.AbstractResultSet#next()
	 */
	@Override
	public boolean next() throws SQLException {
		try {
			return moveNext();
		} catch (Exception e) {
			throw new DriverSQLException(e.getMessage());
		}
	}

	@Override
	public boolean moveNext() throws Exception {
		if (null == attributes) {
			return false;
		}
		
		// Within a page, only rowIndex and position move. For example, with 3 rows and rowIndex 2,
		// the test 2 < 2 fails, so the next page is requested if one exists.
		if (rowIndex < attributes.size() - 1) {
			rowIndex++;
			this.position++;
			return true;
		} else if (pagingCookie != null) {
			//get next page and try to get rows
			attributes = connectionInfo.fetchNextPage(this);
			// rowIndex is set to the first row of the new page. position is not reset, so the
			// trial limit counts rows across all pages.
			rowIndex = 0;

			if (!attributes.isEmpty()) {
				this.position++;
				if (((DataRow)attributes.get(0)).isDataRow()) {
					// setColumnIndexes must come before resetColumnIndexes, since the reset looks
					// ordinals up in the map just installed.
					setColumnIndexes(((DataRow)attributes.get(0)).getColumnIndexes());
					resetColumnIndexes();
				}

				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Only swaps the map reference; existing bindings keep their old ordinals until
	 * resetColumnIndexes or loadColumns runs.
	 */
	private void setColumnIndexes(HashMap columnIndexByName) {
		this.columnIndexByName = columnIndexByName;
	}
}
