/*
 * Runs the MySQL-protocol server in front of an in-process CRM organization server and talks to it
 * with a stock MySQL JDBC client. Setup seeds two accounts and starts both servers on free ports
 * once, and teardown stops them after all tests. The tests check database and table listing, query
 * results with a null column, a server error code, and that datetimes match what the jdbc:crm
 * driver returns directly.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RemotingMysqlTest {

    private static CrmOrganizationServer crm;
    private static AbstractCrmConnection server;
    private static String url;
    private static String crmUrl;

    /** The stand-in CRM server with two accounts, and the server answering through jdbc:crm: against it. */
    static String crmUrl(CrmOrganizationServer crm) throws Exception {
        // The second account has no revenue, which the query test expects back as SQL NULL.
        for (String[] a : new String[][] { { "Contoso", "100" }, { "Fabrikam", null } }) {
            Map<String, CrmOrganizationServer.Val> account = new LinkedHashMap<String, CrmOrganizationServer.Val>();
            account.put("name", CrmOrganizationServer.Val.of("string", a[0]));
            if (a[1] != null) account.put("revenue", CrmOrganizationServer.Val.of("money", a[1]));
            crm.insert("account", account);
        }
        // start(0) takes a free port and returns it; the organization name in the path matches the
        // one given to the constructor.
        return "jdbc:crm:Url=http://127.0.0.1:" + crm.start(0) + "/testorg;User=admin;Password=secret;CRMVersion=CRM 2011";
    }

    @BeforeAll
    static void start() throws Exception {
        crm = new CrmOrganizationServer("testorg");
        // The jdbc:crm URL is quoted inside the configuration because it contains semicolons and
        // equals signs of its own; it is also kept in crmUrl for the direct comparison.
        server = RemotingServer.create("mysql", "LocalPort=0;User=admin;Password=secret;Database=CRM;ConnectionString='" + (crmUrl = crmUrl(crm)) + "'", null);
        server.initialize();
        // sslMode=DISABLED keeps the client from asking for TLS, and the timeouts bound a hung
        // exchange.
        url = "jdbc:mysql://127.0.0.1:" + server.getLocalPort() + "/CRM?user=admin&password=secret&sslMode=DISABLED&connectTimeout=5000&socketTimeout=20000";
    }

    @AfterAll
    static void stop() {
        // The protocol server is reset before the CRM server it forwards to is stopped.
        server.reset();
        crm.stop();
    }

    @Test
    void clientListsDatabasesAndTablesQueriesAndGetsErrors() throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            ResultSet rs = s.executeQuery("SHOW DATABASES");
            assertTrue(rs.next());
            assertEquals("CRM", rs.getString(1));
            rs = c.getMetaData().getTables("CRM", null, "acc%", null);
            assertTrue(rs.next());
            assertEquals("account", rs.getString("TABLE_NAME"));
            rs = s.executeQuery("SELECT name, revenue FROM account ORDER BY name");
            assertTrue(rs.next());
            assertEquals("Contoso", rs.getString("name"));
            assertEquals(100, rs.getInt("revenue"));
            assertTrue(rs.next());
            assertNull(rs.getObject(2));
            assertFalse(rs.next());
            // An unknown column and table must come back with error code 1064.
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT nothing FROM nowhere"));
            assertEquals(1064, e.getErrorCode());
        }
    }

    @Test
    void datetimeValuesArriveAsTheSameInstant() throws Exception {
        String select = "SELECT name, createdon FROM account WHERE name = 'Contoso'";
        // The client reads in UTC while the same select also runs directly through the jdbc:crm
        // driver, so both timestamps must be the same instant.
        try (Connection c = DriverManager.getConnection(url + "&connectionTimeZone=UTC"); Connection driver = DriverManager.getConnection(crmUrl)) {
            ResultSet rs = c.createStatement().executeQuery(select);
            ResultSet expected = driver.createStatement().executeQuery(select);
            assertTrue(rs.next() && expected.next());
            assertNotNull(expected.getTimestamp(2));
            assertEquals(expected.getTimestamp(2), rs.getTimestamp(2));
        }
    }
}
