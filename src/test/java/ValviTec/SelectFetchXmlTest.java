/*
 * Checks the FetchXML and query-expression fragments CrmFetchXmlTranslator produces for parsed
 * SELECT statements. context builds a QueryContext2 from the SQL, gives it column metadata for the
 * account and contact tables and numbers the parameters from 1, then resolveValue returns one
 * named fragment at a time. The tests cover filters, ordering, limit, grouping and aggregates, a
 * join turned into a linked entity, rejection of GROUP BY under the CRM 4.0 version setting, and
 * the criteria form.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class SelectFetchXmlTest {
    /**
     * The lowercased internal name is what the output uses; values lists picklist labels with
     * their codes, tab-separated, one per line.
     */
    private static AttributeMetadata column(String name, String type, boolean key, String values) {
        AttributeMetadata a = new AttributeMetadata();
        a.set("ColumnName", name);
        a.set("originalname", name);
        a.set("internalcolumnname", name.toLowerCase());
        a.set("datasourcedatatype", type);
        a.set("ISKEY", String.valueOf(key));
        a.set("values", values);
        return a;
    }

    private static final List<AttributeMetadata> ACCOUNT = Arrays.asList(column("AccountId", "primarykey", true, ""),
        column("Name", "string", false, ""), column("City", "string", false, ""), column("Revenue", "money", false, ""),
        column("Rating", "picklist", false, "Hot\t1\nCold\t2"), column("PrimaryContactId", "lookup", false, ""));
    private static final List<AttributeMetadata> CONTACT = Arrays.asList(column("ContactId", "primarykey", true, ""),
        column("FullName", "string", false, ""));

    /**
     * Parameters are keyed "1", "2" and so on, matching the ? markers in order.
     */
    private static QueryContext2 context(String sql, Object... parameters) throws Exception {
        QueryContext2 context = new QueryContext2(SqlParser.parse(sql));
        context.attributes = ACCOUNT;
        context.tableAttributes.put("account", ACCOUNT);
        context.tableAttributes.put("contact", CONTACT);
        for (int i = 0; i < parameters.length; i++) {
            context.parameters.add(new ParameterEntry(String.valueOf(i + 1), parameters[i]));
        }
        return context;
    }

    @Test
    void translatesFilterOrderAndParameterToFetchXml() throws Exception {
        // Rating = 'Cold' becomes value 2 through the picklist, LIKE 'A%' becomes begins-with A,
        // and Revenue > ? takes the parameter 100.
        QueryContext2 c = context("SELECT Name, City FROM account WHERE Rating = 'Cold' AND (Name LIKE 'A%' OR Revenue > ?)"
            + " ORDER BY Name DESC LIMIT 5", 100);
        CrmFetchXmlTranslator t = new CrmFetchXmlTranslator();
        assertEquals("    <attribute name=\"name\" />\r\n    <attribute name=\"city\" />\r\n"
            + "    <order attribute=\"name\" descending=\"true\"/>\r\n"
            + "    <filter>\r\n    <filter type=\"and\">\r\n"
            + "      <condition attribute=\"rating\" operator=\"eq\" value=\"2\"/>\r\n"
            + "      <filter type=\"or\">\r\n"
            + "        <condition attribute=\"name\" operator=\"begins-with\" value=\"A\"/>\r\n"
            + "        <condition attribute=\"revenue\" operator=\"gt\" value=\"100\"/>\r\n"
            + "      </filter>\r\n    </filter>\r\n    </filter>\r\n", t.resolveValue("FetchXML", c));
        // LIMIT is returned as its own value instead of inside the fetch.
        assertEquals("5", t.resolveValue("limit", c));
        assertEquals("false", t.resolveValue("isJoin", c));
    }

    @Test
    void translatesGroupByAndAggregates() throws Exception {
        QueryContext2 c = context("SELECT City, COUNT(*), SUM(Revenue) FROM account GROUP BY City ORDER BY City");
        CrmFetchXmlTranslator t = new CrmFetchXmlTranslator();
        assertEquals("aggregate=\"true\"", t.resolveValue("AGGREGATE", c));
        // COUNT(*) counts the primary key accountid, SUM gets the alias sum_revenue, and the order
        // refers to the group alias.
        assertEquals("    <attribute name=\"city\" alias=\"city\" groupby=\"true\"/>\r\n"
            + "    <attribute name=\"accountid\" alias=\"count\" aggregate=\"count\" />\r\n"
            + "    <attribute name=\"revenue\" alias=\"sum_revenue\" aggregate=\"sum\" />\r\n"
            + "    <order alias=\"city\" descending=\"false\"/>\r\n", t.resolveValue("FetchXML", c));
        // CRM 4.0 fetches know neither GROUP BY nor more than one aggregate.
        c.properties.setProperty("CRMVersion", "CRM 4.0");
        // The same context fails once the CRMVersion property is set to CRM 4.0.
        ConnectorException e = assertThrows(ConnectorException.class, () -> t.resolveValue("FetchXML", c));
        assertTrue(e.getMessage().contains("GROUP BY in the query is not supported by CRM 4.0."));
    }

    @Test
    void translatesJoinToLinkEntity() throws Exception {
        QueryContext2 c = context("SELECT a.Name, c.FullName FROM account a LEFT OUTER JOIN contact c"
            + " ON a.PrimaryContactId = c.ContactId WHERE a.City = 'Bern' AND c.FullName LIKE '%son'");
        CrmFetchXmlTranslator t = new CrmFetchXmlTranslator();
        assertEquals("true", t.resolveValue("isJoin", c));
        assertEquals("contact", t.resolveValue("JoinTable", c));
        assertEquals("LEFT OUTER", t.resolveValue("JoinType", c));
        // Join criteria are qualified with table names, not the query aliases a and c.
        assertEquals("account.primarycontactid", t.resolveValue("JOIN_CRITERIA_LEFT", c));
        assertEquals("contact.contactid", t.resolveValue("JOIN_CRITERIA_RIGHT", c));
        // The joined table's columns and conditions go to JOIN_QUERY, and only account's parts
        // stay in the main fetch.
        assertEquals("      <attribute name=\"fullname\"/>\r\n    <filter>\r\n    <filter type=\"and\">\r\n"
            + "      <condition attribute=\"fullname\" operator=\"ends-with\" value=\"son\"/>\r\n    </filter>\r\n    </filter>\r\n",
            t.resolveValue("JOIN_QUERY", c));
        assertEquals("    <attribute name=\"name\" />\r\n    <filter>\r\n    <filter type=\"and\">\r\n"
            + "      <condition attribute=\"city\" operator=\"eq\" value=\"Bern\"/>\r\n    </filter>\r\n    </filter>\r\n",
            t.resolveValue("FetchXML", c));
        QueryContext2 bad = context("SELECT a.Name FROM account a JOIN contact c ON a.PrimaryContactId = c.Missing");
        // A join column missing from contact's metadata is rejected with a message naming the
        // column and table.
        assertTrue(assertThrows(ConnectorException.class, () -> t.resolveValue("JOIN_QUERY", bad)).getMessage()
            .contains("The column missing does not belong to the table contact."));
    }

    @Test
    void translatesWhereToQueryExpression() throws Exception {
        // This form takes its select list, order and criteria from separate values, not one fetch.
        QueryContext2 c = context("SELECT Name FROM account WHERE City IS NULL OR Rating = 'Hot' ORDER BY City");
        CrmFetchXmlTranslator t = new CrmFetchXmlTranslator();
        assertEquals("name", t.resolveValue("MSCRMSelect", c));
        assertEquals("city asc", t.resolveValue("MSCRMOrderBy", c));
        String criteria = t.resolveValue("MSCRMQuery", c).replaceAll("\\s+", " ");
        assertTrue(criteria.startsWith("<b:Criteria xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\"><b:FilterOperator>Or</b:FilterOperator>"), criteria);
        // Criteria keep the original column case, and IS NULL becomes the Null operator.
        assertTrue(criteria.contains("<b:AttributeName>City</b:AttributeName> <b:Operator>Null</b:Operator>"), criteria);
        assertTrue(criteria.contains("<b:AttributeName>Rating</b:AttributeName> <b:Operator>Equal</b:Operator>"), criteria);
        // Rating = 'Hot' is sent as its picklist code 1.
        assertTrue(criteria.contains(">1</anyType>"), criteria);
    }
}
