/*
 * Maps the three shared query keywords to string values read from the query's select statement.
 * getKeywords lists what resolveValue answers, so a keyword added to one must be added to the
 * other.
 */
package ValviTec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers the query keywords every data source shares: the row limit, whether the query joins,
 * and the joined table. Source-specific translators add their own keywords.
 */
public class BaseQueryTranslator {
    public List<String> getKeywords() {
        return new ArrayList<String>(Arrays.asList("limit", "isJoin", "JoinTable"));
    }

    /**
     * The value of a keyword for the query, or "" when the keyword is unknown or has no value.
     */
    public String resolveValue(String key, QueryContext2 context) throws ConnectorException {
        SelectStatement statement = context.query.statement;
        if (key.equalsIgnoreCase("limit")) {
            // Any negative limit yields "", so a limit of 0 still gives "0" while -1 gives "".
            return statement.limit >= 0 ? String.valueOf(statement.limit) : "";
        } else if (key.equalsIgnoreCase("isJoin")) {
            return statement.joins.isEmpty() ? "false" : "true";
        } else if (key.equalsIgnoreCase("JoinTable")) {
            // Only the first join's table alias is returned, even when the statement has several
            // joins.
            return statement.joins.isEmpty() ? "" : statement.joins.get(0).tableAlias;
        }
        return "";
    }
}
