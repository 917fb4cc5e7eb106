/*
 * Tests the JDBC driver's SELECT handling, plus a few INSERT and UPDATE statements, by opening
 * connections through DriverManager against an in-process CrmOrganizationServer. The server is
 * started once per class, and five accounts, each with a primary contact, are seeded before any
 * test runs. Every test reads that shared data, so a test that adds or changes rows deletes or
 * restores them afterwards. Each test that counts rows expects exactly the five seeded accounts.
 * The rows helper flattens a result set into one string so a whole result can be compared in a
 * single assertion. Some tests vary the URL to cover the CRM 4.0 version and the QueryExpression
 * query method.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SELECT statements through DriverManager against the CRM stand-in. */
class JdbcSelectTest {
    /**
     * Shared by all tests and stopped in stop().
     */
    private static CrmOrganizationServer server;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        server = new CrmOrganizationServer("testorg");
        // The URL uses the port returned by start(0). Pagesize=2 means the five accounts span
        // three pages, so row limits and column handling are tested across page boundaries.
        url = "jdbc:crm:Url=http://127.0.0.1:" + server.start(0) + "/testorg;User=admin;Password=secret;CRMVersion=CRM 2011;Pagesize=2";
        // Several tests assume these exact values. By name the order is Alpha, Beta, Delta,
        // Epsilon, Gamma. By revenue it is 50, 75, 100, 250, 300. Industry code 3 reads back as
        // "Consulting".
        String[][] accounts = { { "Alpha", "100", "1" }, { "Beta", "250", "3" }, { "Gamma", "50", "3" }, { "Delta", "75", "2" }, { "Epsilon", "300", "3" } };
        addAccounts(server, accounts);
    }

    /** Adds each {name, revenue, industry code} as an account whose primary contact is named after it. */
    static void addAccounts(CrmOrganizationServer server, String[][] accounts) {
        for (String[] a : accounts) {
            // The contact is inserted first because the account's primarycontactid lookup needs
            // the id that insert returns.
            Map<String, CrmOrganizationServer.Val> contact = new LinkedHashMap<String, CrmOrganizationServer.Val>();
            contact.put("lastname", CrmOrganizationServer.Val.of("string", a[0] + "son"));
            Map<String, CrmOrganizationServer.Val> account = new LinkedHashMap<String, CrmOrganizationServer.Val>();
            account.put("name", CrmOrganizationServer.Val.of("string", a[0]));
            account.put("revenue", CrmOrganizationServer.Val.of("money", a[1]));
            account.put("industrycode", CrmOrganizationServer.Val.of("optionset", a[2]));
            account.put("primarycontactid", CrmOrganizationServer.Val.ref("contact", server.insert("contact", contact)));
            server.insert("account", account);
        }
    }

    @AfterAll
    static void stop() {
        // Runs once after every test in the class has finished.
        server.stop();
    }

    /**
     * Reads from the result set's current position to its end. Columns within a row are joined
     * with "," and rows with ";". The row separator is skipped while the builder is still empty,
     * so the first row has none. If the cursor was already advanced, only the remaining rows are
     * included.
     */
    private static String rows(ResultSet rs, String... columns) throws SQLException {
        StringBuilder text = new StringBuilder();
        while (rs.next()) {
            for (int i = 0; i < columns.length; i++) {
                text.append(i == 0 ? (text.length() > 0 ? ";" : "") : ",").append(rs.getString(columns[i]));
            }
        }
        return text.toString();
    }

    @Test
    void filterOrderAndPagesThroughStatement() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            // Revenue above 60 leaves four of the five accounts, Gamma at 50 being excluded. In
            // descending name order they are Epsilon, Delta, Beta, Alpha.
            ResultSet rs = c.createStatement().executeQuery("SELECT name, revenue, industrycode FROM account WHERE revenue > 60 ORDER BY name DESC");
            assertEquals(3, rs.getMetaData().getColumnCount());
            // The money column revenue is reported as DECIMAL.
            assertEquals(Types.DECIMAL, rs.getMetaData().getColumnType(2));
            assertTrue(rs.next());
            assertEquals("Epsilon", rs.getString(1));
            assertEquals("Epsilon", new String(rs.getBytes("name"), StandardCharsets.UTF_8));
            assertEquals(300, rs.getInt("revenue"));
            // Epsilon's stored option-set code 3 comes back as its label, not as the number.
            assertEquals("Consulting", rs.getString("industrycode"));
            // Epsilon has already been consumed, so the rows left are Delta;Beta;Alpha. The ";"
            // separators are turned into "," here.
            assertEquals("Delta,Beta,Alpha", rows(rs, "name").replace(";", ","));
            // columns qualified by the table's alias
            assertEquals("Delta;Gamma", rows(c.createStatement().executeQuery("SELECT a.name FROM account a WHERE a.revenue < 90 ORDER BY name"), "name"));
        }
    }

    @Test
    void laterPagesKeepTheirColumnsAndCountTowardsTheTrialLimit() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            ((SqlContext) c).internalConnection.trialRowLimit = 3;
            // The trial limit is set to 3, so rows past the third come back with masked values.
            // With page size 2, the fourth row is the second row of page 2 and the fifth is on
            // page 3. This checks that masking still applies to the name column on later pages.
            ResultSet rs = c.createStatement().executeQuery("SELECT Id, name FROM account ORDER BY name");
            assertEquals("Alpha;Beta;Delta;N/A-Trial Version;N/A-Trial Version", rows(rs, "name"));
        }
    }

    @Test
    void rowLimitAbovePageSizeStopsAtTheLimit() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            // LIMIT 3 is larger than the page size of 2, so the result must cross into page 2 and
            // stop after one row there.
            assertEquals("Alpha;Beta;Delta", rows(c.createStatement().executeQuery("SELECT name FROM account ORDER BY name LIMIT 3"), "name"));
            java.sql.Statement st = c.createStatement();
            // setMaxRows must cap the result the same way the LIMIT clause does.
            st.setMaxRows(3);
            assertEquals("Alpha;Beta;Delta", rows(st.executeQuery("SELECT name FROM account ORDER BY name"), "name"));
        }
    }

    @Test
    void joinAggregateFunctionAndParameter() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            // The join matches each account's lookup to the contact's Id. The filter keeps only
            // Betason, whose fullname is read back from the lastname it was given.
            ResultSet joined = c.createStatement().executeQuery(
                "SELECT a.name AS account, c.fullname FROM account a JOIN contact c ON a.primarycontactid = c.Id WHERE c.fullname LIKE 'B%'");
            assertEquals("Beta,Betason", rows(joined, "account", "fullname"));
            // Excluding Beta leaves 4 rows. Their revenues sum to 100+50+75+300 = 525.
            ResultSet total = c.createStatement().executeQuery("SELECT COUNT(*) AS n, SUM(revenue) AS total FROM account WHERE name <> 'Beta'");
            assertTrue(total.next());
            assertEquals(4, total.getInt("n"));
            assertEquals(525.0, total.getDouble("total"));
            // Beta's revenue of 250 is positive, so SIGN gives 1.
            ResultSet computed = c.createStatement().executeQuery("SELECT name, SIGN(revenue) AS s FROM account WHERE name = 'Beta'");
            assertEquals("Beta,1", rows(computed, "name", "s"));
            // Parameter 1 is bound to the label "Consulting", which matches code 3 (Beta, Gamma,
            // Epsilon). Revenue < 260 then drops Epsilon at 300.
            PreparedStatement ps = c.prepareStatement("SELECT name FROM account WHERE industrycode = ? AND revenue < ? ORDER BY name");
            ps.setString(1, "Consulting");
            ps.setInt(2, 260);
            assertEquals("Beta;Gamma", rows(ps.executeQuery(), "name"));
        }
    }

    @Test
    void lookupPartsReadAndSetAndListMemberKey() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            // The lookup primarycontactid is read as three separate columns: the id, the target
            // entity name, and the display name.
            ResultSet rs = c.createStatement().executeQuery("SELECT primarycontactid_Id, primarycontactid_LogicalName, primarycontactid_Name FROM account WHERE name = 'Beta'");
            assertTrue(rs.next());
            String contact = rs.getString(1);
            assertEquals("contact,Betason", rs.getString(2) + "," + rs.getString(3));
            c.createStatement().executeUpdate("INSERT INTO account (name, primarycontactid_Id, primarycontactid_LogicalName) VALUES ('Zeta', '" + contact + "', 'contact')");
            // Index 5 is the sixth account. This is the one just inserted, assuming ids lists
            // accounts in insertion order after the five seeded ones.
            String zeta = server.ids("account").get(5);
            // The server stores the id without braces and in lower case, so the driver's value is
            // normalized before the comparison.
            assertEquals(contact.replaceAll("[{}]", "").toLowerCase(), server.get("account", zeta).get("primarycontactid"));
            String other = server.get("account", server.ids("account").get(0)).get("primarycontactid");
            // Points Zeta's lookup at the first account's contact, using the raw id as the server
            // stores it.
            c.createStatement().executeUpdate("UPDATE account SET primarycontactid_Id = '" + other + "', primarycontactid_LogicalName = 'contact' WHERE Id = '" + zeta + "'");
            assertEquals(other, server.get("account", zeta).get("primarycontactid"));
            // Zeta is removed so later tests again see exactly five accounts.
            server.delete("account", zeta);
            Map<String, CrmOrganizationServer.Val> list = new LinkedHashMap<String, CrmOrganizationServer.Val>();
            list.put("listname", CrmOrganizationServer.Val.of("string", "Members"));
            String listId = server.insert("list", list);
            // zeta is reused for the second seeded account, which becomes the only member of the
            // new list.
            server.addListMember(listId, zeta = server.ids("account").get(1));
            ResultSet member = c.createStatement().executeQuery("SELECT Id FROM listmember");
            assertTrue(member.next());
            // A listmember Id is built from the list id and member id, each in braces, joined by
            // "|" and upper-cased.
            assertEquals(("{" + listId + "}|{" + zeta + "}").toUpperCase(), member.getString(1));
        }
    }

    @Test
    void moneyKeepsItsPrecision() throws Exception {
        // Writes straight into the server's store, bypassing the driver. The first stored account
        // must be Alpha for the query below to find the value.
        server.store.get("account").values().iterator().next().put("creditlimit", CrmOrganizationServer.Val.of("money", "100.5"));
        try (Connection c = DriverManager.getConnection(url)) {
            ResultSet rs = c.createStatement().executeQuery("SELECT creditlimit FROM account WHERE name = 'Alpha'");
            assertTrue(rs.next());
            // BigDecimal.equals compares scale as well as value, so the money value 100.5 must
            // come back with two decimal places.
            assertEquals(new java.math.BigDecimal("100.50"), rs.getBigDecimal(1));
        }
    }

    @Test
    void constantConditionsAreComputed() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            // A condition that is always false gives no rows, so the result is an empty string.
            assertEquals("", rows(c.createStatement().executeQuery("SELECT name FROM account WHERE 1 = 0"), "name"));
            // The true constant drops out, leaving revenue < 60, which only Gamma (50) meets.
            assertEquals("Gamma", rows(c.createStatement().executeQuery("SELECT name FROM account WHERE 1 = 1 AND revenue < 60"), "name"));
            // SIGN(-4) is -1, and Gamma's revenue of 50 is above it.
            assertEquals("Gamma", rows(c.createStatement().executeQuery("SELECT name FROM account WHERE name = 'Gamma' AND revenue > SIGN(-4)"), "name"));
        }
    }

    @Test
    void queryExpressionNullTestAndCount() throws Exception {
        // This account has only a name, with no industrycode and no revenue.
        server.insert("account", new LinkedHashMap<String, CrmOrganizationServer.Val>(Map.of("name", CrmOrganizationServer.Val.of("string", "Nameless"))));
        try (Connection c = DriverManager.getConnection(url + ";QueryMethod=QueryExpression")) {
            assertEquals("Nameless", rows(c.createStatement().executeQuery("SELECT name FROM account WHERE industrycode IS NULL"), "name"));
            // Alpha (100), Beta (250), Delta (75) and Epsilon (300) qualify, giving 4. Gamma (50)
            // and the account with no revenue do not.
            ResultSet count = c.createStatement().executeQuery("SELECT COUNT(*) AS n FROM account WHERE revenue > 60");
            assertTrue(count.next());
            assertEquals(4, count.getInt("n"));
            assertFalse(count.next());
        }
        // Deletes the Nameless account, assumed to be last in ids, to bring the count back to
        // five.
        server.delete("account", server.ids("account").get(server.ids("account").size() - 1));
    }

    @Test
    void crm40KeysAndUnselectedOrder() throws Exception {
        // Swapping the version string in the URL runs the same queries with CRM 4.0.
        try (Connection c = DriverManager.getConnection(url.replace("CRM 2011", "CRM 4.0"))) {
            ResultSet count = c.createStatement().executeQuery("SELECT COUNT(*) FROM account");
            assertTrue(count.next());
            assertEquals(5, count.getInt(1));
            assertFalse(count.next());
            // Revenue is used for sorting without being selected. Descending, the order is 300,
            // 250, 100, 75, 50.
            assertEquals("Epsilon;Beta;Alpha;Delta;Gamma", rows(c.createStatement().executeQuery("SELECT name FROM account ORDER BY revenue DESC"), "name"));
        }
    }

    @Test
    void joinedColumnGroupedBy() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            // Only Alpha (100) and Beta (250) fall strictly between 90 and 260, so each contact's
            // group counts 1.
            assertEquals("Alphason,1;Betason,1", rows(c.createStatement().executeQuery(
                "SELECT c.lastname AS ln, COUNT(a.name) AS n FROM account a JOIN contact c ON a.primarycontactid = c.Id WHERE a.revenue > 90 AND a.revenue < 260 GROUP BY c.lastname"), "ln", "n"));
        }
    }

    @Test
    void partyListsReadBackOnEveryPath() throws Exception {
        // The first account is Alpha and the second contact is Betason, which are the names
        // expected on read-back.
        String account = server.ids("account").get(0), contact = server.ids("contact").get(1);
        Map<String, CrmOrganizationServer.Val> email = new LinkedHashMap<String, CrmOrganizationServer.Val>();
        // A partylist value holds its parties as a list of lookup references, not as a single
        // value.
        email.put("to", new CrmOrganizationServer.Val("partylist", "", null, java.util.List.of(CrmOrganizationServer.Val.ref("account", account), CrmOrganizationServer.Val.ref("contact", contact))));
        server.insert("email", email);
        // Covers every combination of the two versions and the two query methods.
        for (String u : new String[] { url, url + ";QueryMethod=QueryExpression", url.replace("CRM 2011", "CRM 4.0"), url.replace("CRM 2011", "CRM 4.0") + ";QueryMethod=QueryExpression" }) {
            try (Connection c = DriverManager.getConnection(u)) {
                // Each partylist column ends every entry with ";", including the last. The URL is
                // the assertion message, so a failure shows which combination failed.
                assertEquals(account + ";" + contact + ";,account;contact;,Alpha;Betason;", rows(c.createStatement().executeQuery("SELECT to_Ids, to_LogicalNames, to_Names FROM email"), "to_Ids", "to_LogicalNames", "to_Names"), u);
            }
        }
    }

    @Test
    void picklistSetToNullIsCleared() throws Exception {
        // The third seeded account is Gamma, whose industry code is 3.
        String id = server.ids("account").get(2);
        for (String u : new String[] { url, url.replace("CRM 2011", "CRM 4.0") }) {
            try (Connection c = DriverManager.getConnection(u)) {
                assertEquals(1, c.createStatement().executeUpdate("UPDATE account SET industrycode = NULL WHERE Id = '" + id + "'"));
                assertNull(server.get("account", id).get("industrycode"), u);
                // Restores code 3 directly in the store so the next URL and later tests start from
                // the seeded value.
                server.store.get("account").get(id).put("industrycode", CrmOrganizationServer.Val.of("optionset", "3"));
            }
        }
    }

    @Test
    void unknownTableAndMalformedQueryGiveTheirErrors() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            // A table the server does not have and a WHERE clause with no condition must each fail
            // with their own message.
            assertTrue(assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT name FROM nosuchtable"))
                .getMessage().contains("'nosuchtable' was not found"));
            assertTrue(assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT name FROM account WHERE"))
                .getMessage().startsWith("Malformed SQL statement"));
        }
    }
}
