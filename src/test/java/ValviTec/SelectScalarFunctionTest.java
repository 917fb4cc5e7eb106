/*
 * Checks ScalarFunctionResolver, which turns a known function with constant arguments into its
 * value so inlineFormulaValue can swap it for a quoted literal in a WHERE tree. For any other call
 * it returns null and leaves the call in place.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SelectScalarFunctionTest {
    private static QueryFunction function(String sql) throws Exception {
        return (QueryFunction) SqlParser.parse("SELECT " + sql + " FROM t").columns.get(0);
    }

    @Test
    void evaluatesScalarFunctionsInWhereClause() throws Exception {
        FilterCondition where = SqlParser.parse("SELECT * FROM account WHERE a = SIGN(-4) AND (b = COT(0.5)"
            + " OR c = MONTH('2024-03-15 10:00:00')) AND d = YEAR(SIGN(SIGN(2)))").whereClause;
        where.inlineFormulaValue(new ScalarFunctionResolver());
        // COT(0.5) is expected as cos/sin of 0.5, MONTH of a March date gives 3, and the d
        // comparison keeps its nested YEAR call unchanged.
        assertEquals("(((a = '-1') AND ((b = '" + (Math.cos(0.5) / Math.sin(0.5)) + "') OR (c = '3')))"
            + " AND (d = YEAR(SIGN(SIGN(2)))))", where.toString());
    }

    @Test
    void rejectsBadArguments() throws Exception {
        ScalarFunctionResolver resolver = new ScalarFunctionResolver();
        // The message gives the allowed range of argument counts, here one to one.
        assertEquals("SIGN takes 1 to 1 arguments, not 2.",
            assertThrows(ConnectorException.class, () -> resolver.resolve(function("SIGN(1, 2)"))).getMessage());
        assertEquals("The value [x] is not a valid number.",
            assertThrows(ConnectorException.class, () -> resolver.resolve(function("SIGN('x')"))).getMessage());
        // Month 13 is not a valid date, so the call throws instead of returning null.
        assertThrows(ConnectorException.class, () -> resolver.resolve(function("MONTH('2024-13-01')")));
        // Dates in month/day/year form are accepted as well as the year-month-day form.
        assertEquals("2023", resolver.resolve(function("YEAR('12/31/2023')")));
        // Not a known scalar function, or not constant: left for the server.
        assertNull(resolver.resolve(function("LOWER('A')")));
        // A column reference is not constant, so the call is left for the server.
        assertNull(resolver.resolve(function("SIGN(a)")));
    }
}
