/*
 * Holds only the Format enum naming the column layouts ConnectionInfo can describe.
 */
package ValviTec;

/**
 * The shapes in which ConnectionInfo describes a table's columns.
 */
public class SchemaInfo
{
    public enum Format
    {
        /** As an ADO.NET schema table names them: COLUMN_NAME, TYPE_NAME, ORDINAL_POSITION, ... */
        ADO_NET_SCHEMA
    }
}
