/*
 * Runs SELECT statements end to end against a local CrmOrganizationServer seeded with three
 * accounts. Each query is parsed, and column metadata for its main and joined tables is fetched
 * through EntityColumnMetadata. A QuerySection holding a CrmFetchXmlTranslator and the
 * QueryContext2 is then stored as the _query section of an in-memory MetadataService before
 * QueryExecutor runs. The pagesize of 2 in the _connection section splits results into pages, and
 * the rows@next value of a page's last row carries the position into the next call.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SELECT procedure against the CRM stand-in: columns, FetchXML, paging and rows. */
class SelectQueryExecutorTest {
    private static CrmOrganizationServer server;
    private static String url;
    /**
     * Shared by every request and by the language service, and select replaces the _query entry on
     * each call, so two interleaved selects would see each other's query.
     */
    private static final Map<String, AttributeMetadata> sections = new HashMap<String, AttributeMetadata>();

    /** The language service a script run offers its operations: the _connection and _query sections. */
    private static final MetadataService language = new MetadataService() {
        public void load(String name) {}
        // store looks the section up first, so storing into a name that was never put throws
        // NullPointerException.
        public void store(String name, String key, String value) { sections.get(name).set(key, value); }
        public String query(String name, String[] keys, String[] values) { return null; }
        public String query(String name, AttributeMetadata metadata, String[] columns) { return null; }
        public String query(String name, String filter, String[] columns) { return null; }
        public AttributeMetadata getMetadata(String name) { return sections.get(name); }
        public void setMetadata(String name, AttributeMetadata metadata) { sections.put(name, metadata); }
    };

    @BeforeAll
    static void start() throws Exception {
        server = new CrmOrganizationServer("testorg");
        // start is given 0 and its return value is used as the port in the organization URL.
        url = "http://127.0.0.1:" + server.start(0) + "/testorg";
        // Each row is name, revenue and an option code; Gamma's code 3 reads back as the label
        // Consulting in the first test.
        String[][] accounts = { { "Alpha", "100", "1" }, { "Beta", "250", "3" }, { "Gamma", "50", "3" } };
        JdbcSelectTest.addAccounts(server, accounts);
        AttributeMetadata connection = new AttributeMetadata();
        for (String[] p : new String[][] { { "url", url }, { "crmversion", "CRM2011" }, { "user", "admin" },
            { "password", "secret" }, { "organizationname", "testorg" }, { "pricingdecimalprecision", "2" }, { "pagesize", "2" } }) {
            connection.set(p[0], p[1]);
        }
        sections.put("_connection", connection);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * next is the rows@next token of a previous page's last row, and null asks for the first page.
     */
    private static ExecutorContext request(String table, String next) {
        AttributeMetadata inputs = new AttributeMetadata();
        inputs.set("Table", table);
        if (next != null) {
            inputs.set("rows@next", next);
        }
        ExecutorContext request = new ExecutorContext(inputs);
        // The same account and URL also appear in the _connection section, which the language
        // service hands to the operation.
        request.setConnectionString("user=admin;password=secret;timeout=10;url=" + url + ";organizationname=testorg;crmversion=CRM2011");
        request.setService("language.service", language);
        return request;
    }

    private static List<AttributeMetadata> columns(String table) {
        ExecutorContext request = request(table, null);
        // EntityColumnMetadata yields one row per column of the table, and this list becomes the
        // context's attributes.
        return Arrays.asList(request.executeQuery(new EntityColumnMetadata(), request.getRequestData()));
    }

    private static AttributeMetadata[] select(String sql, String next, Object... parameters) throws Exception {
        SelectStatement statement = SqlParser.parse(sql);
        QueryContext2 context = new QueryContext2(statement);
        context.attributes = columns(statement.tableName);
        // Column lists are keyed by lower-cased table name, so the main table and each joined
        // table can be looked up the same way.
        context.tableAttributes.put(statement.tableName.toLowerCase(), context.attributes);
        for (JoinEntry join : statement.joins) {
            // The join's tableAlias holds the table name, so columns are fetched by table rather
            // than by alias.
            context.tableAttributes.put(join.tableAlias.toLowerCase(), columns(join.tableAlias));
        }
        for (int i = 0; i < parameters.length; i++) {
            // Parameters are named "1", "2" and so on, matching the numbers the parser gives ?
            // markers.
            context.parameters.add(new ParameterEntry(String.valueOf(i + 1), parameters[i]));
        }
        // This must be in place before executeQuery, which reads the query through the language
        // service.
        sections.put("_query", new QuerySection(new CrmFetchXmlTranslator(), context));
        ExecutorContext request = request(statement.tableName, next);
        return request.executeQuery(new QueryExecutor(), request.getRequestData());
    }

    private static String names(AttributeMetadata[] rows, String column) {
        StringBuilder names = new StringBuilder();
        for (AttributeMetadata row : rows) {
            // Values are joined by commas without spaces, and a null value is appended as the text
            // "null".
            names.append(names.length() > 0 ? "," : "").append(row.get(column));
        }
        return names.toString();
    }

    @Test
    void selectsFilteredOrderedRowsPageByPage() throws Exception {
        AttributeMetadata[] first = select("SELECT name, revenue, industrycode FROM account WHERE revenue > ? ORDER BY name DESC", null, 10);
        // All three accounts pass revenue > 10, but pagesize 2 returns only Gamma and Beta, in
        // descending name order.
        assertEquals("Gamma,Beta", names(first, "name"));
        assertEquals("Consulting", first[0].get("industrycode"));
        AttributeMetadata[] second = select("SELECT name, revenue, industrycode FROM account WHERE revenue > ? ORDER BY name DESC",
            first[1].get("rows@next"), 10);
        assertEquals("Alpha", names(second, "name"));
        assertEquals("100", second[0].get("revenue"));
    }

    @Test
    void selectsAggregatesAndJoins() throws Exception {
        AttributeMetadata[] total = select("SELECT COUNT(*), SUM(revenue) FROM account WHERE name <> 'Beta'", null);
        // With Beta excluded, the count is 2 and the sum is Alpha's 100 plus Gamma's 50, which is
        // 150, under the column names count and sum_revenue.
        assertEquals("2", total[0].get("count"));
        assertEquals("150", total[0].get("sum_revenue"));
        AttributeMetadata[] joined = select("SELECT a.name, c.fullname FROM account a JOIN contact c ON a.primarycontactid = c.Id"
            + " WHERE c.fullname LIKE 'B%'", null);
        // Joined output columns are named table_column using the table names, not the aliases a
        // and c.
        assertEquals("Betason", names(joined, "contact_fullname"));
        assertEquals("Beta", names(joined, "account_name"));
    }
}
