/*
 * createColumn builds one AttributeMetadata keyed by schema column names and stores every value as
 * a string.
 */
package ValviTec;

/**
 * Makes the schema record of a result column, read by the result sets' metadata (ColumnName,
 * DataType, ColumnSize, ColumnOrdinal, BaseTableName, ...).
 */
public class ColumnMetadataFactory {

    public static AttributeMetadata createColumn(String catalog, String schema, String tableName, String columnName,
                                                 String columnSize, int ordinal, String dataType, boolean isKey,
                                                 boolean allowDBNull, String defaultValue, String description,
                                                 String precision, String scale, boolean isReadOnly,
                                                 String baseColumnName, boolean isAutoIncrement) {
        AttributeMetadata column = new AttributeMetadata();
        // A null catalog or schema becomes empty; table name, column name, size and data type are
        // stored as given.
        column.set("BaseCatalogName", catalog == null ? "" : catalog);
        column.set("BaseSchemaName", schema == null ? "" : schema);
        column.set("BaseTableName", tableName);
        column.set("ColumnName", columnName);
        // Without a base name the column's own name is used, so an alias Total gets BaseColumnName
        // Total.
        column.set("BaseColumnName", baseColumnName == null ? columnName : baseColumnName);
        column.set("ColumnSize", columnSize);
        column.set("ColumnOrdinal", String.valueOf(ordinal));
        column.set("DataType", dataType);
        // Flags are stored as "true" or "false".
        column.set("IsKey", String.valueOf(isKey));
        column.set("AllowDBNull", String.valueOf(allowDBNull));
        column.set("IsReadOnly", String.valueOf(isReadOnly));
        column.set("IsAutoIncrement", String.valueOf(isAutoIncrement));
        // DefaultValue is kept when empty but not when null, while description, precision and
        // scale need non-empty text; keys that are left out are not set at all.
        if (defaultValue != null) column.set("DefaultValue", defaultValue);
        if (!StringUtil.isNullOrEmpty(description)) column.set("Description", description);
        if (!StringUtil.isNullOrEmpty(precision)) column.set("NumericPrecision", precision);
        if (!StringUtil.isNullOrEmpty(scale)) column.set("NumericScale", scale);
        return column;
    }
}
