/*
 * Parses WHERE clauses and checks the SQL text each condition tree writes back: full
 * parenthesizing, <> written as !=, keywords uppercased, doubled quotes kept, NOT pushed into the
 * comparisons, IN lists kept and ? markers preserved.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SelectComparisonTest {
    /**
     * Wraps the condition in a fixed SELECT and returns only its parsed where clause.
     */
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
}
