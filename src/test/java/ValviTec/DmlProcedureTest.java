/*
 * Exercises the driver's stored procedures (SetState, AssociateRequest, DisassociateRequest,
 * Assign, ExecuteRequest, OptionSetInfo, GetSTSUrl, sys_data) through JDBC, both as
 * CallableStatement calls and as EXEC text, and checks their effects on the records held by a
 * CrmOrganizationServer. One server and one CRM2011 connection are created before all tests and
 * shared by every test. Each test adds its own records with record() and reads results back with
 * server.get. Tests that need a different CRMVersion build a new URL from the shared connection's
 * metadata URL by string replacement and open their own connection.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The stored procedures through CallableStatement and EXEC against the CRM stand-in. */
class DmlProcedureTest {
    /**
     * Shared by every test, and nothing in this class clears it, so records inserted by one test
     * stay visible to the tests that run after it.
     */
    private static CrmOrganizationServer server;
    private static Connection connection;

    @BeforeAll
    static void start() throws Exception {
        server = new CrmOrganizationServer("testorg");
        // Port 0 is passed in and the returned port is put into the URL, so the connection targets
        // whichever port the server actually listens on.
        int port = server.start(0);
        // Other tests rewrite the exact substring CRMVersion=CRM2011 of this URL, so that text
        // must stay exactly as written here.
        connection = DriverManager.getConnection("jdbc:crm:Url=http://127.0.0.1:" + port
            + "/testorg;User=admin;Password=secret;OrganizationName=testorg;CRMVersion=CRM2011;Timeout=10");
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
        server.stop();
    }

    /**
     * Inserts a record straight into the server, bypassing the driver, and returns its id. A
     * contact gets the value in lastname and any other entity gets it in name, always as a string;
     * for example, record("contact", "Member") stores lastname=Member.
     */
    private static String record(String entity, String name) {
        Map<String, CrmOrganizationServer.Val> values = new LinkedHashMap<String, CrmOrganizationServer.Val>();
        values.put(entity.equals("contact") ? "lastname" : "name", CrmOrganizationServer.Val.of("string", name));
        return server.insert(entity, values);
    }

    @Test
    void setStateGivesItsOutputParameter() throws Exception {
        String id = record("account", "Stateful");
        // Positions 1 to 4 are the table, id, state code and status code. Position 5 is the
        // output, which the procedure also exposes under the name Success.
        try (CallableStatement call = connection.prepareCall("{call SetState(?, ?, ?, ?, ?)}")) {
            call.setString(1, "account");
            call.setString(2, id);
            call.setString(3, "1");
            call.setString(4, "2");
            call.registerOutParameter(5, Types.VARCHAR);
            call.execute();
            // The output comes back as the text "true", not as a boolean.
            assertEquals("true", call.getString(5));
            assertEquals("true", call.getString("Success"));
        }
        // Numeric codes are stored exactly as they were passed: statecode 1 and statuscode 2.
        assertEquals("1", server.get("account", id).get("statecode"));
        assertEquals("2", server.get("account", id).get("statuscode"));
        // labels are turned into the option values
        try (Statement statement = connection.createStatement()) {
            // Named @ arguments in EXEC text. The label Active is given for both codes and becomes
            // statecode 0 and statuscode 1, as the asserts below check.
            statement.execute("EXEC SetState @Table = 'account', @Id = '" + id + "', @StateCode = 'Active', @StatusCode = 'Active'");
        }
        assertEquals("0", server.get("account", id).get("statecode"));
        assertEquals("1", server.get("account", id).get("statuscode"));
        // named setters fill the same inputs
        try (CallableStatement call = connection.prepareCall("{call SetState(?, ?, ?, ?, ?)}")) {
            call.setString("Table", "account");
            call.setString("Id", id);
            call.setString("StateCode", "1");
            call.setString("StatusCode", "2");
            // No output parameter is registered this time; execute still runs and sets statecode
            // back to 1.
            call.execute();
        }
        assertEquals("1", server.get("account", id).get("statecode"));
    }

    @Test
    void associateAndDisassociateThroughExec() throws Exception {
        String account = record("account", "Related");
        String contact = record("contact", "Member");
        // The server keys an association as relationship|target id|related id, so this is the
        // entry AssociateRequest must add and DisassociateRequest must remove.
        String key = "account_contacts|" + account + "|" + contact;
        String args = " @RelationshipName = 'account_contacts', @TargetId = '" + account + "', @TargetLogicalName = 'account',"
            + " @RelatedEntityId = '" + contact + "', @RelatedEntityLogicalName = 'contact'";
        try (Statement statement = connection.createStatement()) {
            // execute returns true here, meaning the EXEC produced a result set.
            assertTrue(statement.execute("EXEC AssociateRequest" + args));
            assertTrue(server.associations.contains(key));
            // The EXECUTE spelling is accepted as well as EXEC, and executeQuery yields a result
            // set even for a disassociation.
            try (ResultSet rows = statement.executeQuery("EXECUTE DisassociateRequest" + args)) {
                assertNotNull(rows);
            }
            assertFalse(server.associations.contains(key));
        }
    }

    @Test
    void assignThroughExecWithPositionalValues() throws Exception {
        String id = record("account", "Owned");
        Map<String, CrmOrganizationServer.Val> user = new LinkedHashMap<String, CrmOrganizationServer.Val>();
        user.put("fullname", CrmOrganizationServer.Val.of("string", "Owner"));
        // The owner is a systemuser inserted directly, so that its id can be passed as the
        // assignee.
        String owner = server.insert("systemuser", user);
        // The arguments are positional, with no @ names: table, record id, assignee type User and
        // assignee id.
        try (Statement statement = connection.createStatement();
            ResultSet rows = statement.executeQuery("EXEC Assign 'account', '" + id + "', 'User', '" + owner + "'")) {
            assertTrue(rows.next());
            // The single result row reports success as the text "true".
            assertEquals("true", rows.getString("success"));
        }
        assertEquals(owner, server.get("account", id).get("ownerid"));
    }

    @Test
    void executeRequestGivesTheResponseEntities() throws Exception {
        // Makes sure RetrieveMultiple has at least one account to return.
        record("account", "Requested");
        String url = connection.getMetaData().getURL();
        // A CRM4.0 connection sends SoapBody as the raw request; EntityPath picks the response
        // elements that each become a row.
        try (Connection crm40 = DriverManager.getConnection(url.replace("CRMVersion=CRM2011", "CRMVersion=CRM4.0"));
            CallableStatement call = crm40.prepareCall("ExecuteRequest")) {
            call.setString("EntityPath", "/Envelope/Body/RetrieveMultipleResponse/RetrieveMultipleResult/BusinessEntities/BusinessEntity");
            call.setString("SoapBody", "<RetrieveMultiple xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\"><query xmlns:q=\"http://schemas.microsoft.com/crm/2006/Query\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"q:QueryExpression\"><q:EntityName>account</q:EntityName>"
                + "<q:ColumnSet xsi:type=\"q:AllColumns\"/></query></RetrieveMultiple>");
            try (ResultSet rows = call.executeQuery()) {
                assertTrue(rows.next());
                // Columns read from response elements carry a trailing #, as in name# here and
                // key# below.
                assertNotNull(rows.getString("name#"));
            }
        }
        // a 2011 connection runs the 2011 Execute
        try (CallableStatement call = connection.prepareCall("ExecuteRequest")) {
            // CrmSdk selects the 2011 request format and RequestName names the message. The WhoAmI
            // result holds key/value pairs, the first of which has the key UserId.
            call.setString("CrmSdk", "CRM 2011");
            call.setString("RequestName", "WhoAmI");
            call.setString("EntityPath", "/Envelope/Body/ExecuteResponse/ExecuteResult/Results/KeyValuePairOfstringanyType");
            try (ResultSet rows = call.executeQuery()) {
                assertTrue(rows.next());
                assertEquals("UserId", rows.getString("key#"));
            }
            // an entity path that ends at a leaf with text is read without a parse error
            call.setString("EntityPath", "/Envelope/Body/ExecuteResponse/ExecuteResult/ResponseName");
            // The result set is only closed; the test passes as long as executeQuery does not
            // throw.
            call.executeQuery().close();
        }
    }

    @Test
    void optionSetInfoListsEachOption() throws Exception {
        // Yields one row for each option of each option-set column of the table.
        try (Statement statement = connection.createStatement();
            ResultSet rows = statement.executeQuery("EXEC OptionSetInfo @TableName = 'account'")) {
            Map<String, String> options = new LinkedHashMap<String, String>();
            while (rows.next()) {
                // Keyed as column=label, so one map holds the options of every column; for
                // example, industrycode=Agriculture maps to 2.
                options.put(rows.getString("ColumnName") + "=" + rows.getString("OptionSetString"), rows.getString("OptionSetInt"));
            }
            // The map's text is the failure message, so a failed lookup shows every option that
            // came back.
            assertEquals("2", options.get("industrycode=Agriculture"), options.toString());
            assertEquals("1", options.get("statecode=Inactive"), options.toString());
        }
    }

    @Test
    void selectFromAViewRunsItsScriptWithTheWhereAsInputs() throws Exception {
        try (Statement statement = connection.createStatement()) {
            // The view is queried like a table, and the equality TableName = 'account' in the
            // WHERE clause is passed to its script as the input.
            ResultSet rows = statement.executeQuery("SELECT * FROM OptionSetInfo WHERE TableName = 'account'");
            Map<String, String> options = new LinkedHashMap<String, String>();
            while (rows.next()) {
                options.put(rows.getString("ColumnName") + "=" + rows.getString("OptionSetString"), rows.getString("OptionSetInt"));
            }
            assertEquals("2", options.get("industrycode=Agriculture"), options.toString());
            // The extra terms narrow the result to exactly one row, statecode option 1, whose
            // label is Inactive.
            rows = statement.executeQuery("SELECT OptionSetString FROM OptionSetInfo WHERE TableName = 'account' AND ColumnName = 'statecode' AND OptionSetInt = 1");
            assertTrue(rows.next());
            assertEquals("Inactive", rows.getString(1));
            assertFalse(rows.next());
            // sys_tablecolumns honours both the projection and the alias: exactly two columns come
            // back, with IsKey read as k, and the first account column is Id, which is a key.
            rows = statement.executeQuery("SELECT ColumnName, IsKey AS k FROM sys_tablecolumns WHERE TableName = 'account'");
            assertEquals(2, rows.getMetaData().getColumnCount());
            assertTrue(rows.next());
            assertEquals("Id", rows.getString("ColumnName"));
            assertEquals("true", rows.getString("k"));
            rows = statement.executeQuery("SELECT * FROM sys_tables");
            assertTrue(rows.next());
            // sys_views returns no rows for this server.
            assertFalse(statement.executeQuery("SELECT * FROM sys_views").next());
            // the view's own error when its input is missing
            SQLException e = assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM OptionSetInfo"));
            assertTrue(e.getMessage().contains("TableName column must be specified"), e.getMessage());
        }
    }

    @Test
    void getStsUrlReadsTheOrganisationWsdl() throws Exception {
        String url = connection.getMetaData().getURL();
        // Switching the version to CRM2011IFD gives a connection for which GetSTSUrl returns a
        // token service address.
        try (Connection ifd = DriverManager.getConnection(url.replace("CRMVersion=CRM2011", "CRMVersion=CRM2011IFD"));
            CallableStatement call = ifd.prepareCall("GetSTSUrl");
            ResultSet rows = call.executeQuery()) {
            assertTrue(rows.next());
            // The expected value is the URL text from http up to, but not including, /testorg,
            // followed by the fixed adfs trust path.
            assertEquals(url.substring(url.indexOf("http"), url.indexOf("/testorg")) + "/adfs/services/trust/13/usernamemixed", rows.getString("STSUrl"));
        }
    }

    @Test
    void procedureErrorsAreTheirOwn() throws Exception {
        String id = record("account", "Halfway");
        // A bare procedure name without the {call ...} braces is accepted by prepareCall.
        try (CallableStatement call = connection.prepareCall("SetState")) {
            call.setString("Table", "account");
            call.setString("Id", id);
            call.setString("StateCode", "1");
            // Setting StatusCode to null while StateCode is set trips the procedure's own check
            // that both codes are required.
            call.setString("StatusCode", null);
            assertTrue(assertThrows(SQLException.class, call::execute).getMessage()
                .contains("Both the StateCode and StatusCode are required"));
            // Registering an unknown output name fails, and the message shows the name lowercased
            // inside brackets.
            assertTrue(assertThrows(SQLException.class, () -> call.registerOutParameter("NoSuch", Types.VARCHAR)).getMessage()
                .contains("No parameter named [nosuch]"));
        }
    }

    @Test
    void sysDataRowsPastTheTrialLimitAreWithheld() throws Exception {
        record("account", "Limited");
        String fetch = "<fetch><entity name=\"account\"><attribute name=\"name\"/></entity></fetch>";
        // A separate connection is opened so that changing its trial limit leaves the shared
        // connection untouched.
        try (Connection c = DriverManager.getConnection(connection.getMetaData().getURL()); Statement statement = c.createStatement()) {
            ((SqlContext) c).internalConnection.trialRowLimit = 0;
            ResultSet rows = statement.executeQuery("SELECT * FROM sys_data WHERE Table = 'account' AND FetchXML = '" + fetch + "'");
            assertTrue(rows.next());
            assertEquals("N/A-Trial Version", rows.getString("name"));
            // The same masking applies when sys_data is run as a procedure through EXEC.
            rows = statement.executeQuery("EXEC sys_data @Table = 'account', @FetchXML = '" + fetch + "'");
            assertTrue(rows.next());
            assertEquals("N/A-Trial Version", rows.getString("name"));
        }
    }

    @Test
    void crm40RunsItsOwnSetStateAndQueryExpression() throws Exception {
        String id = record("account", "Forty");
        // Both the version and QueryMethod=QueryExpression are changed, so the SetState and SELECT
        // below run under CRM4.0 with QueryExpression queries.
        String url = connection.getMetaData().getURL().replace("CRMVersion=CRM2011", "CRMVersion=CRM4.0;QueryMethod=QueryExpression");
        try (Connection crm40 = DriverManager.getConnection(url); Statement statement = crm40.createStatement()) {
            // StateCode is given as the label Inactive and maps to 1, while StatusCode is passed
            // as the number 2.
            statement.execute("EXEC SetState @Table = 'account', @Id = '" + id + "', @StateCode = 'Inactive', @StatusCode = '2'");
            assertEquals("1", server.get("account", id).get("statecode"));
            ResultSet rows = statement.executeQuery("SELECT name FROM account WHERE name = 'Forty'");
            assertTrue(rows.next());
            assertEquals("Forty", rows.getString(1));
        }
    }
}
