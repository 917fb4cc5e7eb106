package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SelectComparisonTest {
    private static FilterCondition where(String condition) throws Exception {
        return SqlParser.parse("SELECT * FROM account WHERE " + condition).whereClause;
    }

    @Test
    void writesWhereClauseBackAsSql() throws Exception {
        assertEquals("((name != 'O''Brien') AND ((city LIKE 'Ber%') OR (revenue IS NULL)))",
            where("name <> 'O''Brien' AND (city like 'Ber%' OR revenue IS NULL)").toString());
        // NOT is pushed into the comparisons (De Morgan), IN keeps its list, "?" is written back.
        assertEquals("((a >= 5) OR (b NOT IN (1, 'x')))", where("NOT (a < 5 AND b IN (1, 'x'))").toString());
        assertEquals("(SIGN(a) = ?)", where("SIGN(a) = ?").toString());
    }

    @Test
    void foldsComparisonsOfTwoLiterals() throws Exception {
        assertEquals(Boolean.TRUE, where("2 > 1.5").evaluate(null));
        assertEquals(Boolean.FALSE, where("'b' < 'B'").evaluate(null));
        assertEquals(Boolean.TRUE, where("true = TRUE").evaluate(null));
        // Different literal types, or a column, leave the comparison unfolded.
        FilterCondition mixed = where("5 = 'x'");
        assertSame(mixed, mixed.evaluate(null));
        FilterCondition column = where("a = 1");
        assertSame(column, column.evaluate(null));
        // An AND with a false side folds to false; a true side drops out.
        assertEquals(Boolean.FALSE, where("a = 1 AND 1 = 2").evaluate(null));
        assertEquals("(a = 1)", where("a = 1 AND 1 = 1").evaluate(null).toString());
    }

    @Test
    void inlinesConstantFormula() throws Exception {
        FormulaResolver resolver = f -> f.name.equals("SIGN") ? String.valueOf((int) Math.signum(
            Double.parseDouble(((ConditionValue) f.arguments.get(0)).value))) : null;
        FilterCondition constant = where("a = SIGN(-4)");
        constant.inlineFormulaValue(resolver);
        assertEquals("(a = '-1')", constant.toString());
        // A formula over a column is not constant and stays.
        FilterCondition overColumn = where("a = SIGN(b)");
        overColumn.inlineFormulaValue(resolver);
        assertEquals("(a = SIGN(b))", overColumn.toString());
    }
}
