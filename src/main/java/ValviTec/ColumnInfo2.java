/*
 * A plain holder whose fields, sizes and flags included, are public Strings left null until set.
 */
package ValviTec;

/**
 * A column of an entity as the list-columns operation describes it for SQL.
 */
public class ColumnInfo2 {
    public String columnName;
    public String internalColumnName;
    public String originalName;
    public String dataSourceDataType;
    public String systemDataType;
    public String columnSize;
    public String scale;
    public String isKey;
    public String isReadOnly;
    public String description;
    public String values;
}
