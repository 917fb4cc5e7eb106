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

class RemotingTdsTest {

    private static final String STORE = "jdbc:h2:mem:remotingtds;DB_CLOSE_DELAY=-1";
    private AbstractCrmConnection server;
    private String url;

    @BeforeEach
    void start() throws Exception {
        try (Connection c = DriverManager.getConnection(STORE); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS contact(fullname VARCHAR(50) PRIMARY KEY, age INT)");
            s.execute("DELETE FROM contact");
            s.execute("INSERT INTO contact VALUES ('Ann Lee', 41)");
        }
        server = RemotingServer.create("tds", "LocalPort=0;User=sa;Password=secret;Database=CRM;ConnectionString='" + STORE + "'", null);
        server.initialize();
        url = "jdbc:sqlserver://127.0.0.1:" + server.getLocalPort() + ";databaseName=CRM;user=sa;password=secret;encrypt=false;loginTimeout=5";
    }

    @AfterEach
    void stop() {
        server.reset();
    }

    @Test
    void clientListsTablesQueriesAndGetsErrors() throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            ResultSet rs = c.getMetaData().getTables(null, null, "CONT%", null);
            assertTrue(rs.next());
            assertEquals("CONTACT", rs.getString("TABLE_NAME"));
            rs = s.executeQuery("SELECT fullname, age FROM contact");
            assertTrue(rs.next());
            assertEquals("Ann Lee", rs.getString(1));
            assertEquals(41, rs.getInt(2));
            assertFalse(rs.next());
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT nothing FROM nowhere"));
            assertTrue(e.getMessage().contains("NOWHERE"), e.getMessage());
        }
    }

    @Test
    void catalogProceduresAnswerAndUnknownOnesFail() throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            ResultSet rs = c.getMetaData().getPrimaryKeys(null, null, "CONTACT");
            assertTrue(rs.next());
            assertEquals("FULLNAME", rs.getString("COLUMN_NAME"));
            rs = s.executeQuery("EXEC sp_databases");
            assertTrue(rs.next());
            assertEquals("CRM", rs.getString("DATABASE_NAME"));
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("EXEC sp_nothing"));
            assertEquals("Unknown store procedure 'sp_nothing'", e.getMessage());
            assertTrue(s.executeQuery("SELECT age FROM contact").next(), "an unknown procedure leaves the connection open");
        }
    }

    @Test
    void wrongPasswordFailsTheLogin() {
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url.replace("secret", "wrong")));
        assertTrue(e.getMessage().contains("Login failed for user 'sa'"), e.getMessage());
    }
}
