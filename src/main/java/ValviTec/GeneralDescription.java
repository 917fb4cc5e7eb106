/*
 * Describes result columns either from schema rows or from a bare list of names. With schema rows,
 * each property is read by attribute name; with bare names, every lookup gives null and falls back
 * to a default. Every getter goes through the attribute check, so any column index outside 1 to
 * the column count throws. Type, size, scale, nullability, auto-increment and read-only come from
 * the DataType, ColumnSize, NumericScale, AllowDBNull, IsAutoIncrement and IsReadOnly attributes.
 * Catalog, schema, currency, case sensitivity and searchability are fixed answers.
 */
package ValviTec;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

/**
 * ResultSetMetaData over column schema rows (ColumnName, DataType, ColumnSize, ...) or over bare
 * column names, which are then strings.
 */
public class GeneralDescription implements ExtendedMetaData
{
    private final String[] names;
    private final AttributeMetadata[] columns;

    public GeneralDescription(List<AttributeMetadata> nativeColumns, ColumnDescriptor[] userColumns, ParameterInfo parameters) {
        // Column names come from each row's ColumnName attribute, in list order.
        this.columns = nativeColumns.toArray(new AttributeMetadata[0]);
        this.names = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            names[i] = columns[i].get("ColumnName");
        }
    }

    public GeneralDescription(String[] currentGroup, ColumnDescriptor[] userColumns, ParameterInfo parameters) {
        // The names array is kept as given, and columns holds only nulls, so every attribute read
        // gives null and each getter returns its default.
        this.names = currentGroup;
        this.columns = new AttributeMetadata[currentGroup.length];
    }

    private String attribute(int column, String name) throws SQLException {
        // Indexes are 1-based as in JDBC, so both 0 and count+1 throw.
        if (column < 1 || column > names.length) {
            throw new DriverSQLException("The index '" + column + "' is out of range.");
        }
        return columns[column - 1] == null ? null : columns[column - 1].get(name);
    }

    /** Maps the schema's DataType names to java.sql.Types; anything else is VARCHAR. */
    public int getColumnType(int column) throws SQLException {
        String type = attribute(column, "DataType");
        if (type == null) return Types.VARCHAR;
        // The type is lower-cased and "system." is removed, so "System.Int32" gives INTEGER,
        // "INT64" gives BIGINT, and an unknown name such as "guid" gives VARCHAR.
        switch (type.toLowerCase().replace("system.", "")) {
            case "bool": case "boolean": return Types.BOOLEAN;
            case "int": case "int32": case "integer": return Types.INTEGER;
            case "long": case "int64": return Types.BIGINT;
            case "double": return Types.DOUBLE;
            case "float": case "single": return Types.REAL;
            case "decimal": return Types.DECIMAL;
            case "date": return Types.DATE;
            case "time": return Types.TIME;
            case "datetime": case "timestamp": return Types.TIMESTAMP;
            default: return Types.VARCHAR;
        }
    }

    public int getColumnCount() throws SQLException { return names.length; }
    /**
     * The attribute call only checks the index; the name itself comes from names.
     */
    public String getColumnName(int column) throws SQLException { attribute(column, "ColumnName"); return names[column - 1]; }
    public String getColumnLabel(int column) throws SQLException { return getColumnName(column); }
    public String getTableName(int column) throws SQLException { String t = attribute(column, "BaseTableName"); return t == null ? "" : t; }
    public String getColumnTypeName(int column) throws SQLException { String t = attribute(column, "DataType"); return t == null ? "string" : t; }
    public String getColumnClassName(int column) throws SQLException { return getColumnType(column) == Types.VARCHAR ? "java.lang.String" : "java.lang.Object"; }
    public int getColumnDisplaySize(int column) throws SQLException { return getPrecision(column); }
    public int getPrecision(int column) throws SQLException {
        String size = attribute(column, "ColumnSize");
        // A missing or non-numeric ColumnSize gives 2000: "50" gives 50, while "abc" gives 2000.
        try { return size == null ? 2000 : Integer.parseInt(size); } catch (NumberFormatException e) { return 2000; }
    }
    public int getScale(int column) throws SQLException {
        String scale = attribute(column, "NumericScale");
        // A missing or non-numeric NumericScale gives 0.
        try { return scale == null ? 0 : Integer.parseInt(scale); } catch (NumberFormatException e) { return 0; }
    }
    /**
     * Only an explicit "false", in any case, marks a column as non-nullable; a missing attribute
     * counts as nullable.
     */
    public int isNullable(int column) throws SQLException { return "false".equalsIgnoreCase(attribute(column, "AllowDBNull")) ? columnNoNulls : columnNullable; }
    public boolean isAutoIncrement(int column) throws SQLException { return "true".equalsIgnoreCase(attribute(column, "IsAutoIncrement")); }
    public boolean isReadOnly(int column) throws SQLException { return "true".equalsIgnoreCase(attribute(column, "IsReadOnly")); }
    public boolean isWritable(int column) throws SQLException { return !isReadOnly(column); }
    public boolean isDefinitelyWritable(int column) throws SQLException { return false; }
    public boolean isCaseSensitive(int column) throws SQLException { return false; }
    public boolean isSearchable(int column) throws SQLException { return true; }
    public boolean isCurrency(int column) throws SQLException { return false; }
    /**
     * Every type other than VARCHAR and BOOLEAN is reported as signed, including dates and times.
     */
    public boolean isSigned(int column) throws SQLException { int t = getColumnType(column); return t != Types.VARCHAR && t != Types.BOOLEAN; }
    public String getSchemaName(int column) throws SQLException { return ""; }
    public String getCatalogName(int column) throws SQLException { return ""; }

    /** No column is exempt from the trial's placeholder. */
    public boolean ignoresTrial(int column) throws SQLException { return false; }

    public <T> T unwrap(Class<T> iface) throws SQLException { return DriverSQLException.unwrap(this, iface); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
