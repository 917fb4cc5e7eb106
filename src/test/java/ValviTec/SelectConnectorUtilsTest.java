/*
 * Checks static helpers of ConnectorUtils against parsed input: connection-property text parsing
 * and quoting, finding WHERE operands and named parameters, building aliases for function columns,
 * and mapping between type names and Java classes.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

class SelectConnectorUtilsTest {
    @Test
    void parsesAndQuotesPropertyText() throws Exception {
        // Entries are split on semicolons outside quotes, and doubled quotes inside a quoted value
        // stand for one quote.
        Hashtable p = ConnectorUtils.parseProperties("User=me; Password=\"a;b=\"\"c\"\"\" ;User=other;Flag");
        assertEquals("me", p.get("User"));
        assertEquals("a;b=\"c\"", p.get("Password"));
        assertEquals("", p.get("Flag"));
        // The first User wins over the later duplicate, and a bare Flag gets an empty value,
        // leaving three keys.
        assertEquals(3, p.size());
        String quoted = ConnectorUtils.quoteIfNeeded("a;b=\"c\"");
        assertEquals("\"a;b=\"\"c\"\"\"", quoted);
        // Quoting and parsing round-trip the same value.
        assertEquals("a;b=\"c\"", ConnectorUtils.parseProperties("x=" + quoted).get("x"));
        assertEquals("plain", ConnectorUtils.quoteIfNeeded("plain"));
    }

    @Test
    void findsWhereOperandsAndParameters() throws Exception {
        SelectStatement s = SqlParser.parse(
            "SELECT * FROM account WHERE (city = 'Bern' OR [Name] LIKE ?) AND revenue IN (1, 2)");
        // Column lookup ignores case and square brackets; the ? operand is found with value "1".
        assertEquals("Bern", ConnectorUtils.findMatchingNode(s.whereClause, "CITY").value);
        assertEquals("1", ConnectorUtils.findMatchingNode(s.whereClause, "name").value);
        // An IN operand is returned as its whole value list.
        assertEquals(2, ((ValueListCondition) ConnectorUtils.findMatchingNode(s.whereClause, "revenue")).size());
        assertNull(ConnectorUtils.findMatchingNode(s.whereClause, "missing"));

        List<ParameterEntry> parameters = new ArrayList<ParameterEntry>();
        parameters.add(new ParameterEntry("city", "Bern"));
        parameters.add(new ParameterEntry("1", "x"));
        // Parameter lookup ignores a leading @ and the case of the name.
        assertEquals("Bern", ConnectorUtils.findByName(parameters, "@City").value);
        assertEquals("x", ConnectorUtils.findByName(parameters, "1").value);
    }

    @Test
    void aliasesFunctionExpressions() throws Exception {
        SelectStatement s = SqlParser.parse(
            "SELECT SUM(MAX(a)), COUNT(*), SUM(long_column_name) FROM t");
        // Nested function names are joined with underscores down to the column; COUNT(*) keeps
        // only the function name.
        assertEquals("SUM_MAX_a", ConnectorUtils.buildExpressionName((QueryFunction) s.columns.get(0)));
        assertEquals("COUNT", ConnectorUtils.buildExpressionName((QueryFunction) s.columns.get(1)));
        // Over 15 characters: a fixed prefix and the sum of the character codes.
        assertEquals("rsbexpr" + ConnectorUtils.checksum("SUM_long_column_name"),
            ConnectorUtils.buildExpressionName((QueryFunction) s.columns.get(2)));
    }

    @Test
    void mapsTypeNames() {
        // The xs: prefix and the letter case are ignored.
        assertEquals(Integer.TYPE, ConnectorUtils.typeForName("xs:INT"));
        assertEquals(java.math.BigDecimal.class, ConnectorUtils.typeForName("decimal"));
        assertEquals(java.sql.Date.class, ConnectorUtils.typeForName("datetime"));
        // A null name falls back to String.
        assertEquals(String.class, ConnectorUtils.typeForName(null));
        assertEquals("datetime", ConnectorUtils.toSqlTypeName(java.sql.Timestamp.class));
        assertEquals("int", ConnectorUtils.toSqlTypeName(Short.TYPE));
        // Only the primitive int is expected to map to int; boxed Integer falls back to string.
        assertEquals("string", ConnectorUtils.toSqlTypeName(Integer.class));
    }
}
