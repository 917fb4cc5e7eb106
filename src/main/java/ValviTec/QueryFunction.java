/*
 * Represents a function call as a QueryColumn whose name is the function name and whose arguments
 * mix columns, nested functions and literals. toSql writes the call recursively: column and
 * function arguments write themselves, literals go through OperandFormatter, and COUNT_DISTINCT
 * becomes COUNT with a DISTINCT prefix.
 */
package ValviTec;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call in a query, such as COUNT(*) or SIGN(amount). Its arguments are columns,
 * nested functions or literal ConditionValues.
 */
public class QueryFunction extends QueryColumn {
    /**
     * Elements that are not QueryColumns must be ConditionValues, or the cast in toSql fails.
     */
    public List<Object> arguments = new ArrayList<Object>();
    public ExprKind kind;

    public QueryFunction(String name, ExprKind kind) {
        super(name, null);
        this.kind = kind;
    }

    /**
     * The column and function arguments; literal arguments are left out.
     */
    public List<QueryColumn> getArguments() {
        List<QueryColumn> columns = new ArrayList<QueryColumn>();
        for (Object argument : arguments) {
            if (argument instanceof QueryColumn) {
                columns.add((QueryColumn) argument);
            }
        }
        return columns;
    }

    @Override
    public String toSql(SqlBuilderContext context) {
        StringBuilder sql = new StringBuilder();
        // The comparison ignores case, so "count_distinct" with the argument accountid is written
        // as COUNT(DISTINCT accountid).
        boolean distinct = name.equalsIgnoreCase("COUNT_DISTINCT");
        sql.append(distinct ? "COUNT" : name).append("(");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        for (int i = 0; i < arguments.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            Object argument = arguments.get(i);
            if (argument instanceof QueryColumn) {
                sql.append(((QueryColumn) argument).toSql(context));
            } else {
                sql.append(OperandFormatter.format((ConditionValue) argument, context));
            }
        }
        return sql.append(")").toString();
    }
}
