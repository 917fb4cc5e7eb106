package ValviTec;

/**
 * The query whose cached result a CacheResultSetImpl reads.
 */
public class QueryContext
{
}
