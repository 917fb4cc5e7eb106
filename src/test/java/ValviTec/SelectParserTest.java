/*
 * Checks SqlParser on one statement that uses aliases, a LEFT OUTER JOIN, COUNT DISTINCT, named
 * and positional parameters, GROUP BY, ORDER BY and LIMIT. It then checks that a set of malformed
 * statements each raise ConnectorException.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SelectParserTest {
    @Test
    void parsesSelectWithJoinGroupOrderAndLimit() throws Exception {
        // The second column has no alias and the third takes its alias without AS, and the
        // trailing semicolon is accepted.
        SelectStatement s = SqlParser.parse("SELECT a.name AS n, COUNT(DISTINCT c.contactid), SUM(a.revenue) total"
            + " FROM account a LEFT OUTER JOIN contact AS c ON a.primarycontactid = c.contactid"
            + " WHERE a.city = @city AND a.revenue > ? GROUP BY a.name ORDER BY n DESC, a.city LIMIT 10;");
        assertEquals("account", s.tableName);
        assertEquals("n", s.columns.get(0).alias);
        QueryFunction count = (QueryFunction) s.columns.get(1);
        // COUNT(DISTINCT x) becomes a single function named COUNT_DISTINCT whose only argument is
        // the column.
        assertEquals("COUNT_DISTINCT", count.name);
        assertEquals(ExprKind.Function, count.kind);
        assertEquals("c.contactid", count.getArguments().get(0).name);
        assertEquals("total", s.columns.get(2).alias);
        // aliasMap maps each table name, the main table's and the joined ones', to the alias it
        // was given.
        assertEquals("a", s.aliasMap.get("account"));
        assertEquals("c", s.aliasMap.get("contact"));
        JoinEntry join = s.joins.get(0);
        // On a join entry, tableAlias holds the joined table's name, contact, not its alias c.
        assertEquals("contact", join.tableAlias);
        assertEquals("LEFT OUTER", join.joinType);
        assertEquals("(a.primarycontactid = c.contactid)", join.joinCondition.toString());
        CompoundCondition where = (CompoundCondition) s.whereClause;
        ConditionValue named = ((ComparisonExpression) where.left).rightOperand;
        ConditionValue positional = ((ComparisonExpression) where.right).rightOperand;
        assertTrue(named.isParameter() && positional.isParameter());
        assertEquals("@city", named.value);
        // Positional ? markers are numbered from 1 in order of appearance, while named parameters
        // keep their @ name as their value.
        assertEquals("1", positional.value);
        assertEquals("a.name", s.groupBy.get(0).name);
        assertEquals(SortDirection.Desc, s.orderBy.get(0).direction);
        // A sort key without a direction defaults to ascending.
        assertEquals(SortDirection.Asc, s.orderBy.get(1).direction);
        assertEquals(10, s.limit);
    }

    @Test
    void rejectsMalformedSql() {
        ConnectorException e = assertThrows(ConnectorException.class,
            () -> SqlParser.parse("SELECT name FROM account WHERE name ="));
        // The statement is 37 characters long, so position 38, counted from 1, is just past its
        // end, where the value after = was expected.
        assertEquals("Malformed SQL statement: Expected a value at position 38, found end of statement.",
            e.getMessage());
        assertThrows(ConnectorException.class, () -> SqlParser.parse("SELECT name account"));
        // The string literal is never closed.
        assertThrows(ConnectorException.class, () -> SqlParser.parse("SELECT 'a FROM t"));
        // LIMIT needs a number.
        assertThrows(ConnectorException.class, () -> SqlParser.parse("SELECT a FROM t LIMIT x"));
        // DISTINCT on the select list is refused.
        assertThrows(ConnectorException.class, () -> SqlParser.parse("SELECT DISTINCT a FROM t"));
        // A token left over after a complete condition is an error.
        assertThrows(ConnectorException.class, () -> SqlParser.parse("SELECT a FROM t WHERE b = 1 c"));
    }
}
