/*
 * A binary node of a WHERE filter tree. appendTo writes both sides in parentheses, copy
 * deep-copies the whole subtree, and inlineFormulaValue and evaluate recurse into both sides.
 */
package ValviTec;

/**
 * Two conditions joined by AND or OR.
 */
public class CompoundCondition extends FilterCondition {
    public LogicalOperator operator;
    public FilterCondition left;
    public FilterCondition right;

    public CompoundCondition(LogicalOperator operator, FilterCondition left, FilterCondition right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    @Override
    public boolean isPredicate() {
        return false;
    }

    @Override
    public FilterCondition copy() {
        return new CompoundCondition(operator, left.copy(), right.copy());
    }

    @Override
    public void appendTo(StringBuilder sql, SqlBuilderContext builderContext) {
        // The parentheses keep precedence when nodes nest, for example (a = 1 OR b = 2) AND c = 3.
        sql.append("(");
        left.appendTo(sql, builderContext);
        sql.append(operator == LogicalOperator.And ? " AND " : " OR ");
        right.appendTo(sql, builderContext);
        sql.append(")");
    }

    @Override
    public void inlineFormulaValue(FormulaResolver formulaResolver) throws Exception {
        left.inlineFormulaValue(formulaResolver);
        right.inlineFormulaValue(formulaResolver);
    }

    /**
     * A side that folds to a Boolean decides the result (false under AND, true under OR) or drops
     * out; otherwise the node is rebuilt from the folded sides.
     */
    @Override
    public Object evaluate(FormulaResolver formulaResolver) throws Exception {
        // Both sides are evaluated first, so each is folded even when the other side already
        // decides the result.
        Object leftValue = left.evaluate(formulaResolver);
        Object rightValue = right.evaluate(formulaResolver);
        boolean isAnd = operator == LogicalOperator.And;
        // Trace under AND: left false gives false. Left true with right a condition gives that
        // condition. Under OR, left true gives true, and left false gives the right side.
        if (leftValue instanceof Boolean && (Boolean) leftValue != isAnd) {
            return leftValue;
        }
        if (rightValue instanceof Boolean && (Boolean) rightValue != isAnd) {
            return rightValue;
        }
        if (leftValue instanceof Boolean) {
            return rightValue;
        }
        if (rightValue instanceof Boolean) {
            return leftValue;
        }
        // Neither side folded to a constant, so both are cast back to FilterCondition. The side's
        // evaluate must therefore return a Boolean or a FilterCondition.
        return new CompoundCondition(operator, (FilterCondition) leftValue, (FilterCondition) rightValue);
    }
}
