package ValviTec;

/**
 * A column that a ProxyResultSetImpl adds to the result set it wraps.
 */
public class ColumnInfo
{
}
