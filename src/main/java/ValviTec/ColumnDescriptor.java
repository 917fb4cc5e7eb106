package ValviTec;

/**
 * A column as the user named it in the statement.
 */
public class ColumnDescriptor
{
}
