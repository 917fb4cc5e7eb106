/*
 * Wraps the SelectStatement a result came from and hands it back unchanged through getQuery or the
 * public field.
 */
package ValviTec;

/**
 * What a result set knows of the query that produced it.
 */
public class QueryMetadata
{
    public SelectStatement statement;

    public QueryMetadata(SelectStatement statement) {
        this.statement = statement;
    }

    public SelectStatement getQuery() {
        return statement;
    }
}
