/*
 * Tests driver setup rather than queries. It covers DriverManager connections built from a URL and
 * Properties, ConnectionSettings used as a data source against a CrmOrganizationServer, a refused
 * runtime key, how CrmException2 maps error codes, and ConnectionSettings2 writing its values into
 * a bound ConnectionInfo.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class BuildDriverTest {

    @Test
    void driverManagerOpensConnectionAndUrlSettingsWin() throws Exception {
        Properties props = new Properties();
        props.setProperty("User", "fromProperties");
        props.setProperty("Password", "secret");
        // User appears in both the URL and the Properties, and the URL's value must win. The
        // password comes only from the Properties.
        try (Connection c = DriverManager.getConnection("jdbc:crm:Url=http://127.0.0.1:9/;User=fromUrl", props)) {
            assertEquals("fromUrl", c.getMetaData().getUserName());
            // The cast to SqlContext reaches the internal connection, which is checked for the
            // server URL and for trial mode being on.
            assertEquals("http://127.0.0.1:9/", ((SqlContext) c).internalConnection.getServer());
            assertTrue(((SqlContext) c).internalConnection.trialMode);
            assertNotNull(c.createStatement());
        }
        // A URL with another prefix gives null rather than an exception, as JDBC drivers do, so
        // DriverManager can try other drivers.
        assertNull(DriverManager.getDriver("jdbc:crm:").connect("jdbc:other:x", new Properties()));
    }

    @Test
    void missingUrlGivesTheMissingParameterError() {
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:crm:User=a;Password=b"));
        // The exact wording of the message is checked, grammar included.
        assertEquals("The parameter 'url' is missed.", e.getMessage());
    }

    @Test
    void dataSourceOpensConnectionThatSelects() throws Exception {
        CrmOrganizationServer server = new CrmOrganizationServer("testorg");
        try {
            ConnectionSettings ds = new ConnectionSettings();
            ds.serverUrl = "http://127.0.0.1:" + server.start(0) + "/testorg";
            ds.userName = "admin";
            ds.password = "secret";
            ds.organizationName = "testorg";
            server.insert("account", java.util.Map.of("name", CrmOrganizationServer.Val.of("string", "Alpha")));
            try (Connection c = ds.getConnection()) {
                ResultSet rs = c.createStatement().executeQuery("SELECT name FROM account");
                assertTrue(rs.next());
                assertEquals("Alpha", rs.getString("name"));
                assertFalse(rs.next());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    void runtimeKeyIsRefused() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:crm:Url=http://127.0.0.1:9/;RTK=ABC")) {
            // With RTK given, the connection still opens, but creating a statement is refused.
            assertThrows(SQLException.class, c::createStatement);
        }
    }

    @Test
    void codedExceptionMapsForeignErrorsTo700() {
        assertEquals(5, CrmException2.codeOf(new CrmException2(5, "x")));
        // Any exception other than CrmException2 maps to code 700. When wrapped, it also takes the
        // message prefix shown.
        assertEquals(700, CrmException2.codeOf(new IOException("disk")));
        CrmException2 wrapped = new CrmException2(new IOException("disk"));
        assertEquals(700, wrapped.getErrorCode());
        assertEquals("System error: disk", wrapped.getMessage());
    }

    @Test
    void settingsWriteThroughToBoundConnectionAndClone() throws Exception {
        ConnectionSettings2 settings = new ConnectionSettings2();
        settings.setUserName("early");
        ConnectionInfo info = new ConnectionInfo();
        settings.bind(info);
        // A value set before bind is copied into the ConnectionInfo when bind is called. Values
        // set afterwards are written through at once, as strings.
        assertEquals("early", info.getProperty("user"));
        settings.setTimeout(30);
        assertEquals("30", info.getProperty("timeout"));
        // clone() threw until the class was made Cloneable.
        assertEquals(30, ((ConnectionSettings2) settings.clone()).getTimeout());
    }
}
