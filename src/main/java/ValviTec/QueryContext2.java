/*
 * Gathers in public, mutable fields everything a translator reads for one query. The ParsedQuery
 * is built from the statement at construction, while the other fields start empty and must be
 * filled by the caller before translation reads them.
 */
package ValviTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What a query translator reads: the parsed query, its parameter values, the connection settings,
 * the primary table's columns and the columns of every table in the query by lower-case name.
 */
public class QueryContext2 {
    public ParsedQuery query;
    public List<ParameterEntry> parameters = new ArrayList<ParameterEntry>();
    public QueryProperties properties = new QueryProperties();
    public List<AttributeMetadata> attributes = new ArrayList<AttributeMetadata>();
    public Hashtable<String, List<AttributeMetadata>> tableAttributes = new Hashtable<String, List<AttributeMetadata>>();

    public QueryContext2(SelectStatement statement) {
        this.query = new ParsedQuery(statement);
    }
}
