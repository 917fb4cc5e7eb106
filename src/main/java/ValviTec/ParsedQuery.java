/*
 * Holds a statement under translation, with its columns, filter, alias map and joins taken from
 * the parsed SELECT.
 */
package ValviTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A statement being translated: the statement as parsed, and its body, whose filter starts as the
 * WHERE clause and loses the join links the translator moves onto the joins.
 */
public class ParsedQuery {
    public SelectStatement statement;
    public List<QueryColumn> columns;
    public FilterCondition filter;
    public Hashtable<String, String> aliasMap;
    public ArrayList<JoinEntry> joinList;

    /**
     * The fields refer to the statement's own objects, so changing a list or the map here also
     * changes the statement; assigning a new filter leaves whereClause as it was.
     */
    public ParsedQuery(SelectStatement statement) {
        this.statement = statement;
        this.columns = statement.columns;
        this.filter = statement.whereClause;
        this.aliasMap = statement.aliasMap;
        this.joinList = statement.joins;
    }

    public ParsedQuery getBody() {
        return this;
    }
}
