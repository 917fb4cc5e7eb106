/*
 * Wraps another of the driver's result sets by passing it to CacheResultSetImpl with a null first
 * argument.
 */
package ValviTec;

/**
 * Passes the rows of another of the driver's result sets through.
 */
public class ProxyResultSetImpl extends CacheResultSetImpl
{
    public ProxyResultSetImpl(ResultSetBase innerResultSet, ColumnInfo schemaRowCountColumn, ColumnInfo schemaNameColumn, ConnectionInfo connectionInfo) {
        super(null, innerResultSet);
    }
}
