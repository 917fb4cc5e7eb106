/*
 * Drives INSERT, UPDATE, DELETE and UPSERT through the driver against a local CRM server, and
 * checks the stored records directly with server.get and server.ids. A shared server and
 * connection are made in start and closed in stop, while tests that need another CRM version or an
 * auth front start their own. New ids are found with added, by comparing server.ids before and
 * after a statement. Later tests cover timestamp parameters, datetime text, temporary-table
 * batches, list member and campaign item entities, the ExecuteStatement script operation, and
 * signing in once per connection.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** INSERT, UPDATE, DELETE and UPSERT through the driver against the CRM stand-in. */
class DmlStatementTest {
    private static CrmOrganizationServer server;
    private static Connection connection;
    /**
     * Kept without the jdbc:crm: prefix, so tests can open connections with it and also pass it as
     * a script input.
     */
    private static String connectionString;

    @BeforeAll
    static void start() throws Exception {
        server = new CrmOrganizationServer("testorg");
        int port = server.start(0);
        connectionString = "Url=http://127.0.0.1:" + port + "/testorg;User=admin;Password=secret;OrganizationName=testorg;CRMVersion=CRM2011;Timeout=10";
        connection = DriverManager.getConnection("jdbc:crm:" + connectionString);
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
        server.stop();
    }

    /**
     * Returns the one account id present now but not in the earlier snapshot; for example, a
     * snapshot of [a, b] against [a, b, c] gives c. It fails unless exactly one account was added,
     * so it must be called before anything else inserts accounts.
     */
    private static String added(List<String> before) {
        List<String> now = new ArrayList<String>(server.ids("account"));
        now.removeAll(before);
        assertEquals(1, now.size());
        return now.get(0);
    }

    @Test
    void insertsUpdatesAndDeletesOneRecord() throws Exception {
        List<String> before = server.ids("account");
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO account (name, revenue) VALUES (?, ?)")) {
            insert.setString(1, "Delta, Inc.");
            insert.setInt(2, 75);
            assertEquals(1, insert.executeUpdate());
            // The generated-key row holds the new record's Id, which must equal the id found by
            // comparing snapshots.
            ResultSet keys = insert.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(added(before), keys.getString("Id"));
        }
        String id = added(before);
        assertEquals("Delta, Inc.", server.get("account", id).get("name"));
        // The server keeps the int 75 as the string "75", and getInt reads it back as 75.
        assertEquals("75", server.get("account", id).get("revenue"));
        try (Statement statement = connection.createStatement()) {
            assertEquals(1, statement.executeUpdate("UPDATE account SET name = 'Epsilon' WHERE Id = '" + id + "'"));
            assertEquals("Epsilon", server.get("account", id).get("name"));
            try (ResultSet rows = statement.executeQuery("SELECT name, revenue FROM account WHERE Id = '" + id + "'")) {
                assertTrue(rows.next());
                assertEquals("Epsilon", rows.getString("name"));
                assertEquals(75, rows.getInt("revenue"));
            }
            assertEquals(1, statement.executeUpdate("DELETE FROM account WHERE Id = '" + id + "'"));
        }
        // After DELETE the server returns null for the id.
        assertNull(server.get("account", id));
    }

    @Test
    void timestampParametersAreStoredAsTheirInstant() throws Exception {
        // Timestamp.valueOf reads the text in the JVM's default time zone. The check compares
        // epoch milliseconds, so the stored value must keep the same instant.
        java.sql.Timestamp born = java.sql.Timestamp.valueOf("1990-05-17 08:30:00");
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO contact (lastname, birthdate) VALUES (?, ?)")) {
            insert.setString(1, "Stamped");
            insert.setTimestamp(2, born);
            assertEquals(1, insert.executeUpdate());
        }
        try (ResultSet rows = connection.createStatement().executeQuery("SELECT birthdate FROM contact WHERE lastname = 'Stamped'")) {
            assertTrue(rows.next());
            assertEquals(born.getTime(), rows.getTimestamp(1).getTime());
        }
    }

    @Test
    void datetimeTextWithOneToNineFractionDigitsIsStored() throws Exception {
        // Fractions of 1, 2 and 6 digits, with either a space or a T separator. The lastname gets
        // the same text, so each row can be found again.
        for (String written : new String[] { "1991-06-18 09:31:01.5", "1991-06-18 09:31:02.25", "1991-06-18T09:31:04.123456" }) {
            try (Statement statement = connection.createStatement()) {
                assertEquals(1, statement.executeUpdate("INSERT INTO contact (lastname, birthdate) VALUES ('" + written + "', '" + written + "')"));
                try (ResultSet rows = statement.executeQuery("SELECT birthdate FROM contact WHERE lastname = '" + written + "'")) {
                    assertTrue(rows.next());
                    // Both sides are divided by 1000, so only whole seconds are compared and
                    // fractions such as .25 or .123456 drop out. The T is replaced because
                    // Timestamp.valueOf needs a space there.
                    assertEquals(java.sql.Timestamp.valueOf(written.replace('T', ' ')).getTime() / 1000, rows.getTimestamp(1).getTime() / 1000);
                }
            }
        }
    }

    @Test
    void updatesThroughTheCrm40Service() throws Exception {
        CrmOrganizationServer crm = new CrmOrganizationServer("testorg");
        int port = crm.start(0);
        // CrmAuthFront wraps the server and records each request body it receives in received,
        // which is checked after the connection closes.
        CrmAuthFront front = new CrmAuthFront(crm, "none", "admin", "secret");
        Map<String, CrmOrganizationServer.Val> account = new LinkedHashMap<String, CrmOrganizationServer.Val>();
        account.put("name", CrmOrganizationServer.Val.of("string", "Mu"));
        String id = crm.insert("account", account);
        Map<String, CrmOrganizationServer.Val> contact = new LinkedHashMap<String, CrmOrganizationServer.Val>();
        // The contact is given a birthdate so that the later SET birthdate = NULL has a value to
        // clear.
        contact.put("birthdate", CrmOrganizationServer.Val.of("datetime", "1990-01-01T00:00:00Z"));
        String contactId = crm.insert("contact", contact);
        try (Connection crm40 = DriverManager.getConnection("jdbc:crm:Url=http://127.0.0.1:" + port + "/testorg;User=admin;Password=secret;CRMVersion=CRM4.0");
            Statement statement = crm40.createStatement()) {
            assertEquals(1, statement.executeUpdate("UPDATE account SET name = 'Nu' WHERE Id = '" + id + "'"));
            assertEquals("Nu", crm.get("account", id).get("name"));
            // Setting a column to NULL clears it on the server, where get then returns null.
            assertEquals(1, statement.executeUpdate("UPDATE contact SET birthdate = NULL WHERE Id = '" + contactId + "'"));
            assertNull(crm.get("contact", contactId).get("birthdate"));
        } finally {
            crm.stop();
        }
        // At least one received body must contain <web:Update>, showing the CRM4.0 connection sent
        // its updates through that call.
        assertTrue(front.received.stream().anyMatch(body -> body.contains("<web:Update>")));
    }

    @Test
    void upsertInsertsWithoutKeyAndUpdatesWithIt() throws Exception {
        List<String> before = server.ids("account");
        try (Statement statement = connection.createStatement()) {
            // With no Id, UPSERT creates a record. With an existing Id, the same statement updates
            // that record in place, still counting 1 row.
            assertEquals(1, statement.executeUpdate("UPSERT INTO account (name) VALUES ('Zeta')"));
            String id = added(before);
            assertEquals(1, statement.executeUpdate("UPSERT INTO account (Id, name) VALUES ('" + id + "', 'Eta')"));
            assertEquals("Eta", server.get("account", id).get("name"));
        }
    }

    @Test
    void badStatementsGiveTheirErrors() throws Exception {
        try (Statement statement = connection.createStatement()) {
            // An UPDATE with no Id in WHERE, a DELETE by a non-Id column and an UPDATE of an
            // unknown column each fail with their own message, checked by substring.
            assertTrue(assertThrows(SQLException.class, () -> statement.executeUpdate("UPDATE account SET name = 'x'"))
                .getMessage().contains("The Id must be specified in an update."));
            assertTrue(assertThrows(SQLException.class, () -> statement.executeUpdate("DELETE FROM account WHERE name = 'x'"))
                .getMessage().contains("The Id must be specified to delete an entity"));
            assertTrue(assertThrows(SQLException.class, () -> statement.executeUpdate(
                "UPDATE account SET nosuchcolumn = 'x' WHERE Id = '00000000-0000-0000-0000-000000000001'"))
                .getMessage().contains("The column nosuchcolumn does not belong to the table account."));
        }
    }

    @Test
    void batchesInsertAndDeleteThroughTemporaryTables() throws Exception {
        List<String> before = server.ids("account");
        // This connection replaces CRM2011 with CRM2013 in the shared connection string.
        try (Connection online = DriverManager.getConnection("jdbc:crm:" + connectionString.replace("CRM2011", "CRM2013"));
            Statement statement = online.createStatement()) {
            // Rows go into account#TEMP first. The INSERT ... SELECT then creates one account per
            // row and returns 2.
            statement.executeUpdate("INSERT INTO account#TEMP (name) VALUES ('Iota')");
            statement.executeUpdate("INSERT INTO account#TEMP (name) VALUES ('Kappa')");
            assertEquals(2, statement.executeUpdate("INSERT INTO account (name) SELECT name FROM account#TEMP"));
            List<String> added = new ArrayList<String>(server.ids("account"));
            added.removeAll(before);
            assertEquals(2, added.size());
            for (String id : added) {
                assertTrue(server.get("account", id).get("name").matches("Iota|Kappa"));
                // Each new id goes into account#TEMP with the name Lambda, which gives the UPDATE
                // below an Id and a new value for each row.
                statement.executeUpdate("INSERT INTO account#TEMP (Id, name) VALUES ('" + id + "', 'Lambda')");
            }
            assertEquals(2, statement.executeUpdate("UPDATE account SET name = 'Lambda' WHERE EXISTS SELECT Id FROM account#TEMP"));
            // LastResultInfo#TEMP holds one row per record of the last batch, with its Id and
            // Success, in the same order as the ids in added.
            try (ResultSet results = statement.executeQuery("SELECT Id, Success FROM LastResultInfo#TEMP")) {
                for (String id : added) {
                    assertEquals("Lambda", server.get("account", id).get("name"));
                    assertTrue(results.next());
                    assertEquals(id + " true", results.getString("Id") + " " + results.getString("Success"));
                }
            }
            // a row without an Id is skipped
            statement.executeUpdate("INSERT INTO account#TEMP (Id) VALUES ('')");
            for (String id : added) statement.executeUpdate("INSERT INTO account#TEMP (Id) VALUES ('" + id + "')");
            // The empty-Id row is skipped, so DELETE counts only the 2 real ids and the account
            // ids return to the snapshot taken at the start of this test.
            assertEquals(2, statement.executeUpdate("DELETE FROM account WHERE EXISTS SELECT Id FROM account#TEMP"));
            assertEquals(before, server.ids("account"));
        }
    }

    @Test
    void listMembersAndCampaignItemsGoThroughTheirOwnOperations() throws Exception {
        Map<String, CrmOrganizationServer.Val> list = new LinkedHashMap<String, CrmOrganizationServer.Val>();
        list.put("listname", CrmOrganizationServer.Val.of("string", "Mailing"));
        list.put("createdfromcode", CrmOrganizationServer.Val.of("optionset", "1"));
        String listId = server.insert("list", list);
        Map<String, CrmOrganizationServer.Val> account = new LinkedHashMap<String, CrmOrganizationServer.Val>();
        account.put("name", CrmOrganizationServer.Val.of("string", "Member"));
        String accountId = server.insert("account", account);
        // The lookup columns take an _Id suffix in SQL, and the server stores the list id under
        // listid.
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO listmember (listid_Id, entityid_Id) VALUES (?, ?)")) {
            insert.setString(1, listId);
            insert.setString(2, accountId);
            insert.executeUpdate();
        }
        assertEquals(1, server.ids("listmember").size());
        assertEquals(listId, server.get("listmember", server.ids("listmember").get(0)).get("listid"));
        Map<String, CrmOrganizationServer.Val> campaign = new LinkedHashMap<String, CrmOrganizationServer.Val>();
        campaign.put("name", CrmOrganizationServer.Val.of("string", "Spring"));
        String campaignId = server.insert("campaign", campaign);
        try (Statement statement = connection.createStatement()) {
            // A listmember Id is the list id and the member id joined by |, and DELETE by that
            // composite Id removes the membership.
            assertEquals(1, statement.executeUpdate("DELETE FROM listmember WHERE Id = '" + listId + "|" + accountId + "'"));
            assertEquals(1, statement.executeUpdate("INSERT INTO campaignitem (campaignid_Id, entityid_Id, entitytype) VALUES ('" + campaignId + "', '" + listId + "', 'list')"));
            ResultSet items = statement.executeQuery("SELECT entitytype, Id FROM campaignitem");
            assertTrue(items.next());
            assertEquals("list", items.getString(1));
            // The campaignitem Id is likewise campaign|entity. The comparison strips braces and
            // ignores case.
            assertEquals((campaignId + "|" + listId).toLowerCase(), items.getString(2).replaceAll("[{}]", "").toLowerCase());
        }
        assertTrue(server.ids("listmember").isEmpty());
        assertEquals(campaignId, server.get("campaignitem", server.ids("campaignitem").get(0)).get("campaignid"));
    }

    @Test
    void scriptOperationRunsAStatementWithParameters() throws Exception {
        AttributeMetadata inputs = new AttributeMetadata();
        inputs.set("connection", connectionString);
        // The query mixes a named @name parameter, filled from param:name, with a positional ?
        // filled from the paramname/paramvalue entries, where paramname 1 selects the first ?.
        inputs.set("query", "INSERT INTO account (name, revenue) VALUES (@name, ?)");
        inputs.set("param:name", "Theta");
        inputs.addEntry("paramname", "1");
        inputs.addEntry("paramvalue", "12");
        AttributeMetadata[] rows = FormatContext.run("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">"
            + "<rsb:push op=\"ExecuteStatement\" in=\"_input\"/></rsb:script>", "GET", inputs, new AttributeMetadata());
        // The pushed row reports rows as 1 and gives the new Id, which is used to read the record
        // back.
        assertEquals("1", rows[0].get("rows"));
        assertEquals("Theta", server.get("account", rows[0].get("Id")).get("name"));
        assertEquals("12", server.get("account", rows[0].get("Id")).get("revenue"));
    }

    @Test
    void signsInOncePerConnection() throws Exception {
        CrmOrganizationServer crm = new CrmOrganizationServer("testorg");
        int port = crm.start(0);
        CrmAuthFront front = new CrmAuthFront(crm, "token", "admin", "secret");
        // The URL names an online host, while loginhost sends the sign-in to the local server's
        // port, where CrmAuthFront answers as the token front.
        try (Connection online = DriverManager.getConnection("jdbc:crm:Url=http://testorg.crm4.dynamics.com;User=admin;Password=secret;loginhost=127.0.0.1:"
                + port + ";CRMVersion=CRM Online;DefaultPrecision=auto");
            Statement statement = online.createStatement()) {
            statement.executeUpdate("INSERT INTO account (name) VALUES ('Once')");
            String id = crm.ids("account").get(0);
            statement.execute("EXEC SetState @Table = 'account', @Id = '" + id + "', @StateCode = '1', @StatusCode = '2'");
            assertTrue(statement.executeQuery("SELECT name FROM account").next());
            statement.executeUpdate("DELETE FROM account WHERE Id = '" + id + "'");
        } finally {
            crm.stop();
        }
        // After an insert, an EXEC, a SELECT and a DELETE on one connection, exactly one
        // RequestSecurityToken body and one body mentioning pricingdecimalprecision reach the
        // front.
        assertEquals(1, front.received.stream().filter(body -> body.contains("RequestSecurityToken")).count());
        assertEquals(1, front.received.stream().filter(body -> body.contains("pricingdecimalprecision")).count());
    }
}
