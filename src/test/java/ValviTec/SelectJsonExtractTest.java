/*
 * Exercises JsonExtractFunction, which takes a two-element array of JSON text and a path and
 * returns the selected value as a string. It also checks that a constant JSON_EXTRACT in a WHERE
 * clause is folded into a quoted literal by ScalarFunctionResolver before the query leaves.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SelectJsonExtractTest {
    /**
     * The first title holds escaped quotes, so the tests can show that a scalar string comes back
     * unescaped while the same string inside an array result is escaped again.
     */
    private static final String JSON = "{\"store\": {\"book\": [{\"title\": \"A \\\"b\\\"\", \"price\": 8.95},"
        + " {\"title\": \"C\", \"price\": 12}], \"open\": true, \"owner\": null}}";

    private static String extract(String path) throws Exception {
        return new JsonExtractFunction().evaluate(new String[] { JSON, path });
    }

    @Test
    void extractsValuesByPath() throws Exception {
        assertEquals("A \"b\"", extract("$.store.book[0].title"));
        assertEquals("12", extract("$.store.book[1].price"));
        assertEquals("true", extract("$.store.open"));
        // Object results are serialized again in compact form, without the spaces of the source
        // text.
        assertEquals("{\"title\":\"C\",\"price\":12}", extract("$.store.book[1]"));
        assertEquals("[\"A \\\"b\\\"\",\"C\"]", extract("$.store.book[*].title"));
        // A missing key yields Java null, while a JSON null yields the text "null", so the two
        // cases stay distinguishable.
        assertNull(extract("$.store.missing"));
        assertEquals("null", extract("$.store.owner"));
    }

    @Test
    void rejectsBadInput() throws Exception {
        assertNull(new JsonExtractFunction().evaluate(new String[] { null, "$.a" }));
        // An array with only the JSON text and no path throws instead of returning null.
        assertThrows(ConnectorException.class, () -> new JsonExtractFunction().evaluate(new String[] { "{}" }));
        // Any text after one complete JSON value makes the input malformed.
        assertThrows(ConnectorException.class, () -> new JsonExtractFunction().evaluate(new String[] { "{\"a\":1} x", "$.a" }));
        // Through the SQL layer: a constant JSON_EXTRACT in WHERE is computed before the query is sent.
        FilterCondition where = SqlParser.parse("SELECT * FROM t WHERE a = JSON_EXTRACT('{\"n\": [5, 6]}', '$.n[1]')").whereClause;
        where.inlineFormulaValue(new ScalarFunctionResolver());
        assertEquals("(a = '6')", where.toString());
    }
}
