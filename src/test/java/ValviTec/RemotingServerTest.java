/*
 * Drives the MySQL-protocol server through a stock JDBC client to check its configuration, access
 * rules and event forwarding. Each test creates a server on a free port from a semicolon-separated
 * configuration and calls initialize before connecting. It calls reset in a finally block, so the
 * server is reset even when an assertion fails. Recorder, passed as the third argument of create,
 * keeps the connect, error and log events the server fires, so tests can assert on them after
 * reset.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class RemotingServerTest {

    /** Records the events the server forwards. */
    static class Recorder extends RemotingServer {
        /**
         * A copy-on-write list, so events added from the server's threads are read without a race
         * by the test thread.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        @Override
        public void fireConnected(String addr, int code, String message) { events.add("connected"); }

        @Override
        public void fireDisconnected(String addr, int code, String message) { events.add("disconnected"); }

        @Override
        public void fireError(String addr, int code, String message) { events.add("error " + code); }

        @Override
        public void fireLogs(int level, String addr, int code, String message, Object data, Object extra) { events.add(message.trim()); }
    }

    private static String url(AbstractCrmConnection server, String db, String user, String password) {
        // An empty db gives a connection with no default database, as the first test uses.
        return "jdbc:mysql://127.0.0.1:" + server.getLocalPort() + "/" + db + "?user=" + user + "&password=" + password
            + "&sslMode=DISABLED&connectTimeout=5000&socketTimeout=10000";
    }

    @Test
    void grantsFilterTheDatabaseListAndTracedRequestsReachTheTracker() throws Exception {
        Recorder recorder = new Recorder();
        // Database is given twice, adding CRM and HR; Grant=CRM:alice with EnableGrant=true grants
        // alice CRM only, so SHOW DATABASES must list CRM alone, and InternalDataTrace=true
        // forwards requests and responses as log events.
        AbstractCrmConnection server = RemotingServer.create("mysql",
            "LocalPort=0;User=alice;Password=pw;Database=CRM;Database=HR;Grant=CRM:alice;EnableGrant=true;InternalDataTrace=true", recorder);
        // config returns the setting as the string it was given.
        assertEquals("true", server.config("EnableGrant"));
        // Adding crm again fails even in different case, since CRM already exists.
        CrmException2 duplicate = assertThrows(CrmException2.class, () -> server.addDatabase("crm", "crm"));
        assertEquals("The database 'crm' already exists.", duplicate.getMessage());
        server.initialize();
        try (Connection c = DriverManager.getConnection(url(server, "", "alice", "pw"))) {
            ResultSet rs = c.createStatement().executeQuery("SHOW DATABASES");
            assertTrue(rs.next());
            assertEquals("CRM", rs.getString(1));
            assertFalse(rs.next());
        } finally {
            server.reset();
        }
        assertTrue(recorder.events.contains("connected"));
        assertTrue(recorder.events.contains("Request: SHOW DATABASES"));
        assertTrue(recorder.events.contains("Response: CRM"));
    }

    @Test
    void underEnableGrantAUserMayNotLogIntoOrUseAnotherUsersDatabase() throws Exception {
        // Without User and Password settings the clients log in under any name with an empty
        // password; the grants give CRM to alice and Sales to bob.
        AbstractCrmConnection server = RemotingServer.create("mysql",
            "LocalPort=0;Database=CRM;Database=Sales;Grant=CRM:alice;Grant=Sales:bob;EnableGrant=true", null);
        server.initialize();
        try (Connection c = DriverManager.getConnection(url(server, "Sales", "bob", ""))) {
            // Switching to a database granted to another user looks to the client as if it did not
            // exist.
            SQLException use = assertThrows(SQLException.class, () -> c.createStatement().execute("USE CRM"));
            assertTrue(use.getMessage().contains("Unknown database 'CRM'"), use.getMessage());
            assertEquals(1049, use.getErrorCode()); // a server error code: clients read 2000 and up as their own
            // Naming that database at login is refused the same way.
            SQLException login = assertThrows(SQLException.class, () -> DriverManager.getConnection(url(server, "CRM", "bob", "")));
            assertTrue(login.getMessage().contains("Unknown database 'CRM'"), login.getMessage());
        } finally {
            server.reset();
        }
    }

    @Test
    void aFaultyCrmAnswerToTheTableListComesBackAsAnError() throws Exception {
        com.sun.net.httpserver.HttpServer crm = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // This HTTP server answers every path with the 7 bytes "not xml", so the table listing
        // fails while parsing the reply.
        crm.createContext("/", x -> { x.sendResponseHeaders(200, 7); x.getResponseBody().write("not xml".getBytes()); x.close(); });
        crm.start();
        AbstractCrmConnection server = RemotingServer.create("mysql", "LocalPort=0;Database=CRM;ConnectionString='jdbc:crm:Url=http://127.0.0.1:"
            + crm.getAddress().getPort() + "/org;User=a;Password=b'", null);
        server.initialize();
        try (Connection c = DriverManager.getConnection(url(server, "CRM", "any", ""))) {
            SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SHOW TABLES"));
            // The parse failure reaches the client as an SQLException that carries the parser's
            // message.
            assertTrue(e.getMessage().startsWith("The XML could not be parsed"), e.getMessage());
        } finally {
            server.reset();
            crm.stop(0);
        }
    }

    @Test
    void wrongPasswordAndUnknownDatabaseAreRefused() throws Exception {
        Recorder recorder = new Recorder();
        // With User and Password set, a wrong password fails with 1045 and SQLSTATE 28000, and the
        // Recorder sees the error event.
        AbstractCrmConnection server = RemotingServer.create("mysql", "LocalPort=0;User=alice;Password=pw;Database=CRM", recorder);
        server.initialize();
        try {
            SQLException denied = assertThrows(SQLException.class, () -> DriverManager.getConnection(url(server, "CRM", "alice", "nope")));
            assertEquals(1045, denied.getErrorCode());
            assertEquals("28000", denied.getSQLState());
            SQLException unknown = assertThrows(SQLException.class, () -> DriverManager.getConnection(url(server, "ERP", "alice", "pw")));
            // A database name that is not configured is refused at login with a message that names
            // it.
            assertTrue(unknown.getMessage().contains("ERP"), unknown.getMessage());
        } finally {
            server.reset();
        }
        assertTrue(recorder.events.contains("error 1045"));
    }

    @Test
    void queriesRunThroughTheCrmDriverAndItsErrorsComeBack() throws Exception {
        // The jdbc:crm string has no Url, so the login still succeeds but the first query fails
        // with the driver's own message.
        AbstractCrmConnection server = RemotingServer.create("mysql", "LocalPort=0;Database=CRM;ConnectionString='jdbc:crm:User=x'", null);
        server.initialize();
        try (Connection c = DriverManager.getConnection(url(server, "CRM", "any", ""))) {
            SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT name FROM account"));
            assertEquals("The parameter 'url' is missed.", e.getMessage());
        } finally {
            server.reset();
        }
    }
}
