package ValviTec;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A parsed SQL statement. A SELECT over columns is a ColumnSelectStatement; SqlParser.parse
 * builds one from SQL text.
 */
public class SelectStatement {
    /** Select list in order; "*" is a column named "*". */
    public List<QueryColumn> columns = new ArrayList<QueryColumn>();
    /** The FROM table as written, without its alias. */
    public String tableName;
    /** The WHERE condition, or null. */
    public FilterCondition whereClause;
    public List<OrderItem> orderBy = new ArrayList<OrderItem>();
    public List<QueryColumn> groupBy = new ArrayList<QueryColumn>();
    public ArrayList<JoinEntry> joins = new ArrayList<JoinEntry>();
    /** Table name to alias, for every table given an alias in FROM or JOIN. */
    public Hashtable<String, String> aliasMap = new Hashtable<String, String>();
    /** Statement properties read by name (ConnectorUtils.getPropertyIgnoreCase). */
    public Hashtable<String, String> properties = new Hashtable<String, String>();
    /** The "?" and "@name" parameters, in the order they appear. */
    public List<ParameterEntry> parameters = new ArrayList<ParameterEntry>();
    /** Row limit from LIMIT or TOP, or -1. */
    public int limit = -1;

    public SelectStatement() {
    }

    /** The statement SqlParser.parse reads from sql. */
    public SelectStatement(String sql) throws ConnectorException {
        SelectStatement parsed = SqlParser.parse(sql);
        columns = parsed.columns;
        tableName = parsed.tableName;
        whereClause = parsed.whereClause;
        orderBy = parsed.orderBy;
        groupBy = parsed.groupBy;
        joins = parsed.joins;
        aliasMap = parsed.aliasMap;
        properties = parsed.properties;
        parameters = parsed.parameters;
        limit = parsed.limit;
    }
}
