/*
 * A plain holder filled by its constructor. Its fields are public and can be read or replaced
 * directly, and none of them is checked, so null values pass through.
 */
package ValviTec;

/**
 * A JOIN of the FROM clause. tableAlias holds the joined table's name (its alias is in the
 * statement's aliasMap), joinType the join words such as "INNER" or "LEFT OUTER", and
 * joinCondition the ON condition.
 */
public class JoinEntry {
    public String tableAlias;
    public String joinType;
    public FilterCondition joinCondition;

    public JoinEntry(String tableAlias, String joinType, FilterCondition joinCondition) {
        this.tableAlias = tableAlias;
        this.joinType = joinType;
        this.joinCondition = joinCondition;
    }
}
