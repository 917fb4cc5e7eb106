/*
 * Base of a condition tree that subclasses fill in. Each node can copy itself, write its SQL into
 * a builder, inline constant formulas through a FormulaResolver, and fold itself to a constant.
 * toString renders the SQL with a fresh builder context.
 */
package ValviTec;

/**
 * A node of a WHERE or ON condition tree: a comparison or an AND/OR of two conditions.
 */
public abstract class FilterCondition {
    /**
     * True for a single comparison, false for a node that joins other conditions.
     */
    public abstract boolean isPredicate();

    public abstract FilterCondition copy();

    public abstract void appendTo(StringBuilder sql, SqlBuilderContext builderContext);

    public abstract void inlineFormulaValue(FormulaResolver formulaResolver) throws Exception;

    /**
     * Returns a Boolean when the condition folds to a constant, otherwise the condition itself.
     */
    public abstract Object evaluate(FormulaResolver formulaResolver) throws Exception;

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder();
        appendTo(sql, new SqlBuilderContext());
        return sql.toString();
    }
}
