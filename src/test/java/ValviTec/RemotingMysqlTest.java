package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RemotingMysqlTest {

    private static final String STORE = "jdbc:h2:mem:remoting;DB_CLOSE_DELAY=-1";
    private AbstractCrmConnection server;
    private String url;

    @BeforeEach
    void start() throws Exception {
        try (Connection c = DriverManager.getConnection(STORE); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS account(name VARCHAR(50), revenue INT)");
            s.execute("DELETE FROM account");
            s.execute("INSERT INTO account VALUES ('Contoso', 100), ('Fabrikam', NULL)");
        }
        server = RemotingServer.create("mysql", "LocalPort=0;User=admin;Password=secret;Database=CRM;ConnectionString='" + STORE + "'", null);
        server.initialize();
        url = "jdbc:mysql://127.0.0.1:" + server.getLocalPort() + "/CRM?user=admin&password=secret&sslMode=DISABLED&connectTimeout=5000&socketTimeout=10000";
    }

    @AfterEach
    void stop() {
        server.reset();
    }

    @Test
    void clientListsDatabasesAndTablesQueriesAndGetsErrors() throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            ResultSet rs = s.executeQuery("SHOW DATABASES");
            assertTrue(rs.next());
            assertEquals("CRM", rs.getString(1));
            rs = c.getMetaData().getTables("CRM", null, "ACC%", null);
            assertTrue(rs.next());
            assertEquals("ACCOUNT", rs.getString("TABLE_NAME"));
            rs = s.executeQuery("SELECT name, revenue FROM account ORDER BY name");
            assertTrue(rs.next());
            assertEquals("Contoso", rs.getString("name"));
            assertEquals(100, rs.getInt("revenue"));
            assertTrue(rs.next());
            assertNull(rs.getObject(2));
            assertFalse(rs.next());
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT nothing FROM nowhere"));
            assertEquals(1064, e.getErrorCode());
        }
    }
}
