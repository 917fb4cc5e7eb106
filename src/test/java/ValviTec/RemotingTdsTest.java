/*
 * Runs the TDS-protocol server in front of the in-process CRM organization server, seeded through
 * RemotingMysqlTest.crmUrl, and talks to it with the sqlserver JDBC client. The servers start once
 * before all tests and stop after them, so the tests share one account table and the rows one test
 * inserts stay for the others. Each test therefore uses its own names and filters by them. The
 * tests cover table listing and queries, catalog procedures and their metadata, column types and
 * long text, EXEC with its error, repeated prepared statements, parameter values and a failed
 * login.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RemotingTdsTest {

    private static CrmOrganizationServer crm;
    private static AbstractCrmConnection server;
    private static String url;
    private static String store;

    @BeforeAll
    static void start() throws Exception {
        crm = new CrmOrganizationServer("testorg");
        // store is kept so the jdbc:crm driver can be opened directly for comparison.
        store = RemotingMysqlTest.crmUrl(crm);
        server = RemotingServer.create("tds", "LocalPort=0;User=sa;Password=secret;Database=CRM;ConnectionString='" + store + "'", null);
        server.initialize();
        // encrypt=false asks the client not to encrypt the session, and loginTimeout bounds a hung
        // login.
        url = "jdbc:sqlserver://127.0.0.1:" + server.getLocalPort() + ";databaseName=CRM;user=sa;password=secret;encrypt=false;loginTimeout=5";
    }

    @AfterAll
    static void stop() {
        server.reset();
        crm.stop();
    }

    @Test
    void clientListsTablesQueriesAndGetsErrors() throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            ResultSet rs = c.getMetaData().getTables(null, null, "acc%", null);
            assertTrue(rs.next());
            assertEquals("account", rs.getString("TABLE_NAME"));
            // The WHERE clause keeps the result independent of rows that other tests add.
            rs = s.executeQuery("SELECT name, revenue FROM account WHERE name = 'Contoso'");
            assertTrue(rs.next());
            assertEquals("Contoso", rs.getString(1));
            assertEquals(100, rs.getInt(2));
            assertFalse(rs.next());
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT nothing FROM nowhere"));
            // The error text must name the unknown table.
            assertTrue(e.getMessage().contains("nowhere"), e.getMessage());
        }
    }

    @Test
    void catalogProceduresAnswerAndUnknownOnesFail() throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            ResultSet rs = s.executeQuery("EXEC sp_databases");
            assertTrue(rs.next());
            assertEquals("CRM", rs.getString("DATABASE_NAME"));
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("EXEC sp_nothing"));
            // An unknown procedure yields exactly this message, and the connection stays usable
            // afterwards.
            assertEquals("Unknown store procedure 'sp_nothing'", e.getMessage());
            assertTrue(s.executeQuery("SELECT name FROM account").next(), "an unknown procedure leaves the connection open");
        }
    }

    @Test
    void columnsArriveInTheDriversTypesWithTheirValuesAndLongTextWhole() throws Exception {
        // 600 repeats of ten digits give 6000 characters, enough to check that long text arrives
        // whole.
        String text = "0123456789".repeat(600);
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
             Connection driver = DriverManager.getConnection(store)) {
            // The insert goes through the TDS server, and the select is then run both through it
            // and directly through the jdbc:crm driver.
            s.executeUpdate("INSERT INTO account (name, description, numberofemployees, donotemail, revenue) VALUES ('Typed', '" + text + "', 12, true, 12.5)");
            String select = "SELECT createdon, numberofemployees, donotemail, revenue, description FROM account WHERE name = 'Typed'";
            ResultSet rs = s.executeQuery(select);
            ResultSet expected = driver.createStatement().executeQuery(select);
            assertTrue(rs.next() && expected.next());
            java.sql.ResultSetMetaData meta = rs.getMetaData();
            assertEquals("datetime int bit decimal", meta.getColumnTypeName(1) + " " + meta.getColumnTypeName(2) + " "
                + meta.getColumnTypeName(3) + " " + meta.getColumnTypeName(4));
            // createdon is set by the CRM server, so the expected value comes from the direct
            // driver rather than a fixed time.
            assertEquals(expected.getTimestamp(1), rs.getTimestamp(1));
            assertEquals(12, rs.getInt(2));
            assertTrue(rs.getBoolean(3));
            assertEquals(new java.math.BigDecimal("12.5"), rs.getBigDecimal(4));
            assertEquals(text, rs.getString(5));
        }
    }

    @Test
    void catalogProceduresGiveKeysProceduresAndTheirColumns() throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            DatabaseMetaData meta = c.getMetaData();
            ResultSet rs = meta.getPrimaryKeys("CRM", null, "account");
            assertTrue(rs.next());
            // The primary key of account is its Id column.
            assertEquals("Id", rs.getString("COLUMN_NAME"));
            rs = meta.getProcedures("CRM", null, "SetState");
            assertTrue(rs.next());
            // SetState is reported as a procedure that returns a result set.
            assertEquals(DatabaseMetaData.procedureReturnsResult, rs.getInt("PROCEDURE_TYPE"));
            rs = meta.getProcedureColumns("CRM", null, "SetState", "%");
            String columns = "";
            while (rs.next()) columns += rs.getString("COLUMN_NAME") + ":" + rs.getInt("COLUMN_TYPE") + " ";
            // Columns come in order, with COLUMN_TYPE 1 (procedureColumnIn) for the four inputs
            // and 4 (procedureColumnOut) for Success.
            assertEquals("Table:1 Id:1 StateCode:1 StatusCode:1 Success:4 ", columns);
        }
    }

    @Test
    void batchExecOfACatalogProcedurePassesItsArguments() throws Exception {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            // The arguments are passed by position, and the fourth fills the foreign-key table;
            // the result must list account's foreign keys in this order, each with the table it
            // points to.
            ResultSet rs = s.executeQuery("EXEC sp_fkeys NULL, NULL, NULL, account");
            String keys = "";
            while (rs.next()) keys += rs.getString("FKCOLUMN_NAME") + ":" + rs.getString("PKTABLE_NAME") + " ";
            assertEquals("ownerid:systemuser ownerid:team parentaccountid:account primarycontactid:contact ", keys);
        }
    }

    @Test
    void execRunsTheProcedureOnTheDatabaseAndReportsItsError() throws Exception {
        // The row is inserted directly into the CRM server, and the id returned is used in the
        // EXEC.
        String id = crm.insert("account", java.util.Map.of("name", CrmOrganizationServer.Val.of("string", "Stateful")));
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            // Named parameters in a batch EXEC; the trailing semicolon is accepted.
            ResultSet rs = s.executeQuery("EXEC SetState @Table = 'account', @Id = '" + id + "', @StateCode = '1', @StatusCode = '2';");
            assertTrue(rs.next());
            assertEquals("true", rs.getString("Success"));
            // The status change must reach the CRM record itself, not only the reply.
            assertEquals("2", crm.get("account", id).get("statuscode"));
            // Leaving out @StatusCode makes the procedure fail with its own message.
            SQLException e = assertThrows(SQLException.class, () -> s.execute("EXEC SetState @Table = 'account', @Id = '" + id + "', @StateCode = '1'"));
            assertTrue(e.getMessage().contains("Both the StateCode and StatusCode are required"), e.getMessage());
            // The error number is 50000 plus 0x14, that is 50020.
            assertEquals(50000 + 0x14, e.getErrorCode());
        }
    }

    @Test
    void preparedStatementsRunWithTheirParametersAgainAndAgain() throws Exception {
        try (Connection c = DriverManager.getConnection(url);
             PreparedStatement insert = c.prepareStatement("INSERT INTO account (name, numberofemployees) VALUES (?, ?)");
             PreparedStatement select = c.prepareStatement("SELECT name, numberofemployees FROM account WHERE name = ?")) {
            // Three inserts reuse one prepared statement, and each must report one row.
            for (int i = 1; i <= 3; i++) {
                insert.setString(1, "P" + i);
                insert.setInt(2, i * 10);
                assertEquals(1, insert.executeUpdate());
            }
            // P2 is queried twice, so running the statement again with earlier parameters is
            // checked too.
            for (int i : new int[] { 1, 2, 3, 2 }) {
                select.setString(1, "P" + i);
                ResultSet rs = select.executeQuery();
                assertTrue(rs.next());
                assertEquals("P" + i, rs.getString(1));
                assertEquals(i * 10, rs.getInt(2));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void datetimeAndDecimalParametersKeepTheirValues() throws Exception {
        java.sql.Timestamp born = java.sql.Timestamp.valueOf("1990-05-17 08:30:00");
        try (Connection c = DriverManager.getConnection(url);
             PreparedStatement contact = c.prepareStatement("INSERT INTO contact (lastname, birthdate) VALUES (?, ?)");
             PreparedStatement account = c.prepareStatement("INSERT INTO account (name, revenue) VALUES (?, ?)")) {
            contact.setString(1, "Tds Stamped");
            contact.setTimestamp(2, born);
            assertEquals(1, contact.executeUpdate());
            account.setString(1, "Tds Decimal");
            // The trailing zero of -1234.50 must not change the value, which reads back as
            // -1234.5.
            account.setBigDecimal(2, new java.math.BigDecimal("-1234.50"));
            assertEquals(1, account.executeUpdate());
            ResultSet rs = c.createStatement().executeQuery("SELECT birthdate FROM contact WHERE lastname = 'Tds Stamped'");
            assertTrue(rs.next());
            // Comparing getTime checks that the time of day survives, not only the date.
            assertEquals(born.getTime(), rs.getTimestamp(1).getTime());
            rs = c.createStatement().executeQuery("SELECT revenue FROM account WHERE name = 'Tds Decimal'");
            assertTrue(rs.next());
            assertEquals(-1234.5, rs.getDouble(1));
        }
    }

    @Test
    void wrongPasswordFailsTheLogin() {
        // Replacing "secret" changes only the password, since that is the word's only occurrence
        // in url.
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url.replace("secret", "wrong")));
        assertTrue(e.getMessage().contains("Login failed for user 'sa'"), e.getMessage());
    }
}
