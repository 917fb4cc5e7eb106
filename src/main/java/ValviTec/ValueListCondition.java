/*
 * Collects the operands of an IN list and writes them as SQL. Each operand is formatted by
 * OperandFormatter and the results are joined inside parentheses.
 */
package ValviTec;

import java.util.ArrayList;
import java.util.List;

/**
 * The parenthesised value list on the right of IN or NOT IN.
 */
public class ValueListCondition extends ConditionValue {
    private final List<ConditionValue> values = new ArrayList<ConditionValue>();

    public ValueListCondition() {
        super("", ValueType.Identifier);
    }

    public void add(ConditionValue value) {
        values.add(value);
    }

    public int size() {
        return values.size();
    }

    public ConditionValue get(int index) {
        return values.get(index);
    }

    /**
     * Returning true marks the list as writing its own SQL through toSql.
     */
    @Override
    public boolean isSelfFormatting() {
        return true;
    }

    @Override
    public String toSql(SqlBuilderContext context) {
        // For example, operands 1, 'a' and a parameter give "(1, 'a', ?)" if the formatter writes
        // them that way. An empty list gives "()".
        StringBuilder sql = new StringBuilder("(");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(OperandFormatter.format(values.get(i), context));
        }
        return sql.append(")").toString();
    }
}
