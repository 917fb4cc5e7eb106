/*
 * Holds a query column reference as public name and alias fields; toSql writes the name alone,
 * without the alias and without using the context.
 */
package ValviTec;

/**
 * A column of a select list, GROUP BY or function argument: its (possibly qualified) name and
 * the alias it is selected under, or null.
 */
public class QueryColumn {
    public String name;
    public String alias;

    public QueryColumn(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String toSql(SqlBuilderContext context) {
        return name;
    }
}
