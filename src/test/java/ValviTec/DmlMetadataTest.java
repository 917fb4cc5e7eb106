/*
 * Checks the driver's DatabaseMetaData and the gettablecolumns script operation against a local
 * CRM server on a free port: table, column and procedure listings, key and foreign-key columns,
 * and column metadata served from cache once it has been read. The names helper flattens one
 * result-set column into a comma-wrapped string, so assertions can test exact membership with
 * substrings such as ",account,".
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/** The driver's DatabaseMetaData over sys_tables and sys_tablecolumns of the CRM stand-in. */
class DmlMetadataTest {
    /**
     * Every name is wrapped in commas, so an empty result gives "," and a single row "account"
     * gives ",account,".
     */
    private static String names(ResultSet rows, String column) throws SQLException {
        StringBuilder names = new StringBuilder();
        while (rows.next()) {
            names.append(',').append(rows.getString(column));
        }
        return names.append(',').toString();
    }

    @Test
    void listsTablesColumnsAndProceduresAndCachesThem() throws Exception {
        CrmOrganizationServer server = new CrmOrganizationServer("testorg");
        int port = server.start(0);
        try (Connection connection = DriverManager.getConnection("jdbc:crm:Url=http://127.0.0.1:" + port
            + "/testorg;User=admin;Password=secret;OrganizationName=testorg;CRMVersion=CRM2011;Timeout=10")) {
            DatabaseMetaData metadata = connection.getMetaData();
            String tables = names(metadata.getTables(null, null, "%", null), "TABLE_NAME");
            assertTrue(tables.contains(",account,") && tables.contains(",contact,"), tables);
            // The pattern acc% with type TABLE must match account and nothing else.
            assertEquals(",account,", names(metadata.getTables(null, null, "acc%", new String[] { "TABLE" }), "TABLE_NAME"));

            ResultSet columns = metadata.getColumns(null, null, "account", "%");
            // Catalog procedures read the columns JDBC defines by position.
            assertEquals("ORDINAL_POSITION", columns.getMetaData().getColumnName(17));
            boolean sawName = false;
            while (columns.next()) {
                if (columns.getString("COLUMN_NAME").equalsIgnoreCase("revenue")) {
                    // revenue must not be reported as VARCHAR; the test does not fix which other
                    // type it gets.
                    assertNotEquals(String.valueOf(Types.VARCHAR), columns.getString("DATA_TYPE"));
                }
                sawName |= columns.getString("COLUMN_NAME").equalsIgnoreCase("name");
            }
            assertTrue(sawName);
            // Asking for just the Id column must give exactly one row, with IS_KEY true.
            assertEquals(",true,", names(metadata.getColumns(null, null, "account", "Id"), "IS_KEY"));

            String procedures = names(metadata.getProcedures(null, null, "%"), "PROCEDURE_NAME");
            assertTrue(procedures.contains(",SETSTATE,") && procedures.contains(",ASSOCIATEREQUEST,"), procedures);

            // served from the cache once the server is gone
            server.stop();
            // account's columns were read above on this connection, so they come back without the
            // stopped server. contact's columns never were read, so that lookup fails with
            // SQLException.
            assertTrue(names(metadata.getColumns(null, null, "account", "name"), "COLUMN_NAME").equalsIgnoreCase(",name,"));
            assertThrows(SQLException.class, () -> metadata.getColumns(null, null, "contact", "%"));
        }
    }

    @Test
    void customerAndOwnerColumnsAreForeignKeysAsLookupsAre() throws Exception {
        CrmOrganizationServer server = new CrmOrganizationServer("testorg");
        int port = server.start(0);
        // This URL gives no OrganizationName or CRMVersion, so the driver's own defaults apply.
        try (Connection connection = DriverManager.getConnection("jdbc:crm:Url=http://127.0.0.1:" + port + "/testorg;User=admin;Password=secret")) {
            DatabaseMetaData metadata = connection.getMetaData();
            // contact imports keys from systemuser, team, account and contact, in that order, so
            // its owner and customer columns are reported like lookups; the order is part of the
            // assertion.
            assertEquals(",systemuser,team,account,contact,", names(metadata.getImportedKeys(null, null, "contact"), "PKTABLE_NAME"));
            // With contact as the parent and opportunity as the foreign table, customerid is the
            // only foreign-key column.
            assertEquals(",customerid,", names(metadata.getCrossReference(null, null, "contact", null, null, "opportunity"), "FKCOLUMN_NAME"));
            assertTrue(names(metadata.getExportedKeys(null, null, "team"), "FKTABLE_NAME").contains(",opportunity,"));
        } finally {
            server.stop();
        }
    }

    @Test
    void gettablecolumnsListsColumnsAsRecords() throws Exception {
        CrmOrganizationServer server = new CrmOrganizationServer("testorg");
        // The connection string is passed to the script as an input; it is not opened here through
        // DriverManager.
        String connection = "Url=http://127.0.0.1:" + server.start(0) + "/testorg;User=admin;Password=secret;OrganizationName=testorg;CRMVersion=CRM2011;PseudoColumns=*=*";
        try {
            AttributeMetadata inputs = new AttributeMetadata();
            inputs.set("connection", connection);
            inputs.set("table", "account");
            // The script calls gettablecolumns with the _input attributes and pushes each result,
            // so each row returned by FormatContext.run describes one column.
            String script = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:call op=\"gettablecolumns\" in=\"_input\"><rsb:push/></rsb:call></rsb:script>";
            AttributeMetadata[] rows = FormatContext.run(script, "GET", inputs, new AttributeMetadata());
            assertEquals("Id", rows[0].get("columnname"));
            assertEquals("true", rows[0].get("iskey"));
            assertEquals("false", rows[0].get("isnullable"));
            assertEquals("1", rows[0].get("ordinal"));
            assertTrue(java.util.Arrays.stream(rows).anyMatch(r -> "name".equals(r.get("columnname")) && "account".equals(r.get("tablename"))));

            // With listpseudocolumns set on the same inputs, only the two pseudo columns come
            // back, FetchXML and then CallerId, instead of the table's columns.
            inputs.set("listpseudocolumns", "yes");
            rows = FormatContext.run(script, "GET", inputs, new AttributeMetadata());
            assertEquals("FetchXML,CallerId", rows[0].get("columnname") + "," + rows[1].get("columnname"));
            assertEquals(2, rows.length);
        } finally {
            server.stop();
        }
    }
}
