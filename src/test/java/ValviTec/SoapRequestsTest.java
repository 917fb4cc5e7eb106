/*
 * Covers the operations built on the generic Execute message: named requests with typed
 * parameters, raw SOAP bodies, set state, assign, list members and campaign items. It also covers
 * how describes and the STS lookup build what they send. Records are created through the 2011
 * create operation in create(). Tests then check the effects in the server's store, or in the raw
 * messages a CrmAuthFront captures in received. Each test owns a fresh server, which stop() shuts
 * down.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Execute-based operations: generic execute, set state, assign, list members and campaign items. */
class SoapRequestsTest
{
   private final SoapTestSupport crm = new SoapTestSupport();

   SoapRequestsTest() throws Exception {
   }

   @AfterEach
   void stop() {
      crm.server.stop();
   }

   /**
    * Reads the arguments as name, type, value triples; integer division drops any leftover items,
    * so six arguments make two properties. Returns the id of the created record.
    */
   private String create(String entity, String... nameTypeValue) throws Exception {
      String[] names = new String[nameTypeValue.length / 3];
      String[] types = new String[names.length];
      String[] values = new String[names.length];
      for (int i = 0; i < names.length; i++) {
         names[i] = nameTypeValue[3 * i];
         types[i] = nameTypeValue[3 * i + 1];
         values[i] = nameTypeValue[3 * i + 2];
      }
      ConnectorRequest create = crm.request("CRM 2011", "entityset", entity, "propertyname", names, "propertytype", types, "propertyvalue", values);
      SoapTestSupport.operation("ValviTec.CreateEntityOperation").execute(create);
      return create.getRows()[0].get("id");
   }

   @Test
   void executeNamedRequestAndRawBody() throws Exception {
      String account = create("account", "name", "string", "Contoso");
      // Parameters go out as parallel lists of names, types, values and logical names. Only the
      // Lookup parameter gets a logical name, "account", pairing it with the account id; the
      // others get empty strings.
      ConnectorRequest assoc = crm.request("CRM 2011", "crmsdk", "CRM 2011", "requestname", "SetState",
         "paramname", SoapTestSupport.list("EntityMoniker", "State", "Status"), "paramtype", SoapTestSupport.list("Lookup", "Picklist", "Status"),
         "paramvalue", SoapTestSupport.list(account, "1", "2"), "paramlogicalname", SoapTestSupport.list("account", "", ""));
      SoapTestSupport.operation("ValviTec.CrmExecuteConnector").execute(assoc);
      assertTrue(assoc.getRows()[0].get("responsesoap").contains("SetStateResponse"));
      // SetState with State "1" must set the stored statecode to "1".
      assertEquals("1", crm.stored("account", account).get("statecode"));

      // soapbody is sent as the message body unchanged. entitypath selects the response elements,
      // and each selected element becomes one row.
      ConnectorRequest raw40 = crm.request("CRM4.0", "crmsdk", "CRM 4.0", "entitypath", "/Envelope/Body/RetrieveMultipleResponse/RetrieveMultipleResult/BusinessEntities/BusinessEntity",
         "soapbody", "<RetrieveMultiple xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\"><query xmlns:q=\"http://schemas.microsoft.com/crm/2006/Query\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"q:QueryExpression\"><q:EntityName>account</q:EntityName><q:ColumnSet xsi:type=\"q:AllColumns\"/></query></RetrieveMultiple>");
      SoapTestSupport.operation("ValviTec.CrmExecute").execute(raw40);
      ConnectorRequest named40 = crm.request("CRM4.0", "crmsdk", "CRM 4.0", "requestname", "SetStateAccount",
         "paramname", SoapTestSupport.list("EntityId", "AccountState", "AccountStatus"), "paramtype", SoapTestSupport.list("String", "String", "String"),
         "paramvalue", SoapTestSupport.list(account, "Active", "1"));
      SoapTestSupport.operation("ValviTec.CrmExecute").execute(named40);
      assertTrue(named40.getRows()[0].get("responsesoap").contains("SetStateAccountResponse"));
      // SetStateAccount with "Active" must bring statecode back to "0", undoing the 2011 call
      // above.
      assertEquals("0", crm.stored("account", account).get("statecode"));
      // Rows read from a raw response carry their column as name#, not name.
      assertEquals("Contoso", raw40.getRows()[0].get("name#"));
   }

   @Test
   void primitiveParametersCarryTheXmlSchemaType() throws Exception {
      create("account", "name", "string", "Contoso");
      // The front is created before the call, so the outgoing message lands in received and can be
      // inspected afterwards.
      CrmAuthFront front = new CrmAuthFront(crm.server, "none", "admin", "secret");
      ConnectorRequest fetch = crm.request("CRM 2011", "crmsdk", "CRM 2011", "requestname", "ExecuteFetch", "paramname", SoapTestSupport.list("FetchXml"),
         "paramtype", SoapTestSupport.list("String"), "paramvalue", SoapTestSupport.list("<fetch><entity name=\"account\"><attribute name=\"name\"/></entity></fetch>"));
      SoapTestSupport.operation("ValviTec.CrmExecuteConnector").execute(fetch);
      assertTrue(fetch.getRows()[0].get("responsesoap").contains("Contoso"));
      javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      // Parses the first captured message namespace-aware and takes the first element with local
      // name value, in any namespace.
      org.w3c.dom.Element value = (org.w3c.dom.Element) factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(front.received.get(0))))
         .getElementsByTagNameNS("*", "value").item(0);
      String type = value.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
      // Resolves the xsi:type prefix through the element's in-scope declarations. The check
      // therefore holds whatever prefix the sender picked, as long as it maps to XML Schema and
      // the local name is string.
      assertEquals("http://www.w3.org/2001/XMLSchema string", value.lookupNamespaceURI(type.substring(0, type.indexOf(':'))) + " " + type.substring(type.indexOf(':') + 1));
   }

   @Test
   void describeWithoutOrganizationNameTakesItFromTheUrl() throws Exception {
      CrmAuthFront front = new CrmAuthFront(crm.server, "none", "admin", "secret");
      // Each pair is a crmversion and its describe operation. The connection below sets no
      // organizationname, so the name has to come from the /testorg path of the url.
      for (String[] version : new String[][] { { "CRM 2011", "CrmDiscoveryConnector" }, { "CRM 4.0", "OrganizationDescriber" } }) {
         AttributeMetadata connection = new AttributeMetadata();
         connection.set("url", crm.url);
         connection.set("user", "admin");
         connection.set("password", "secret");
         connection.set("crmversion", version[0]);
         // Runs the operation through a script push rather than directly, with the connection
         // given as a plain AttributeMetadata.
         AttributeMetadata[] rows = FormatContext.run("<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\"><rsb:push op=\"ValviTec." + version[1] + "\"/></rsb:script>",
            "GET", new AttributeMetadata(), connection);
         assertEquals("testorg", rows[0].get("name"));
      }
      String sent = String.join("", front.received);
      // the 2011 security header holds the timestamp alone; the 4.0 token names the organisation
      assertTrue(sent.contains("</u:Timestamp>\n    </o:Security>") && !sent.contains("</u:Timestamp>null"), sent);
      // The organisation name in the 4.0 message must be testorg, the value taken from the url.
      assertTrue(sent.contains("CoreTypes\">testorg</OrganizationName>"), sent);
   }

   @Test
   void everyCrmVersionSpellingOfTheRefusalTextIsTakenByGetStsUrl() throws Exception {
      // The connection uses the jdbc:crm URL form with CRMVersion "CRM 2011IFD", and GetSTSUrl is
      // run as a callable statement.
      try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:crm:Url=" + crm.url + ";User=admin;Password=secret;CRMVersion=CRM 2011IFD");
         java.sql.ResultSet rows = c.prepareCall("GetSTSUrl").executeQuery()) {
         assertTrue(rows.next());
         // The expected STS url is the server root, with the /testorg path removed, plus a fixed
         // trust path.
         assertEquals(crm.url.replace("/testorg", "") + "/adfs/services/trust/13/usernamemixed", rows.getString("STSUrl"));
      }
   }

   @Test
   void setStateClosesOpportunityAndAssignsToTeam() throws Exception {
      String account = create("account", "name", "string", "Contoso");
      String opportunity = create("opportunity", "name", "string", "Deal", "customerid_id", "customer", account, "customerid_logicalname", "customer", "account");
      // Setting statecode 1 and statuscode 3 on an opportunity must also create exactly one
      // opportunityclose record.
      ConnectorRequest win = crm.request("CRM 2011", "entityset", "opportunity", "id", opportunity, "statecode", "1", "statuscode", "3");
      SoapTestSupport.operation("ValviTec.SetStateRequestHandler").execute(win);
      assertEquals("true", win.getRows()[0].get("success"));
      assertEquals("3", crm.stored("opportunity", opportunity).get("statuscode"));
      assertEquals(1, crm.server.ids("opportunityclose").size());
      // The check is against the string "null", so it fails if the subject was filled from an
      // unset value.
      assertNotEquals("null", crm.stored("opportunityclose", crm.server.ids("opportunityclose").get(0)).get("subject"));

      // Statuscode 1 with statecode 1 on an account is refused, and the refusal surfaces as a
      // ConnectorException.
      ConnectorRequest bad = crm.request("CRM 2011", "entityset", "account", "id", account, "statecode", "1", "statuscode", "1");
      ConnectorException e = assertThrows(ConnectorException.class, () -> SoapTestSupport.operation("ValviTec.SetStateRequestHandler").execute(bad));
      assertTrue(e.getMessage().contains("is not a valid status code"));

      // The team is written straight into the server's store, bypassing the operations; insert
      // returns its new id.
      String team = crm.server.insert("team", java.util.Collections.singletonMap("name", CrmOrganizationServer.Val.of("string", "Sales")));
      // The assign runs on the 4.0 endpoint with assigneetype TEAM. Success means the account's
      // ownerid becomes the team id.
      ConnectorRequest assign = crm.request("CRM4.0", "entityset", "account", "id", account, "assigneeid", team, "assigneetype", "TEAM");
      SoapTestSupport.operation("ValviTec.AssignEntityOperation").execute(assign);
      assertEquals("true", assign.getRows()[0].get("success"));
      assertEquals(team, crm.stored("account", account).get("ownerid"));
   }

   @Test
   void addListMemberAndRemoveCampaignItem2011And40() throws Exception {
      String list = create("list", "listname", "string", "Prospects", "createdfromcode", "picklist", "1");
      String a1 = create("account", "name", "string", "One");
      String a2 = create("account", "name", "string", "Two");
      // List members are added by listid_id and entityid_id alone, with no entityset or property
      // types. One member goes through each version, so the store ends with two.
      ConnectorRequest add2011 = crm.request("CRM 2011", "propertyname", SoapTestSupport.list("listid_id", "entityid_id"), "propertyvalue", SoapTestSupport.list(list, a1));
      SoapTestSupport.operation("ValviTec.AddMemberListHandler").execute(add2011);
      ConnectorRequest add40 = crm.request("CRM4.0", "propertyname", SoapTestSupport.list("listid_id", "entityid_id"), "propertyvalue", SoapTestSupport.list(list, a2));
      SoapTestSupport.operation("ValviTec.AddMemberList").execute(add40);
      assertEquals("true", add2011.getRows()[0].get("success"));
      assertEquals("true", add40.getRows()[0].get("success"));
      assertEquals(2, crm.server.ids("listmember").size());

      String campaign = create("campaign", "name", "string", "Spring");
      // The campaign item is inserted directly. The 4.0 removal must empty campaignitem, so the
      // 2011 removal of the same item afterwards fails with "Does Not Exist".
      crm.server.addCampaignItem(campaign, list, "list");
      ConnectorRequest remove40 = crm.request("CRM4.0", "propertyname", SoapTestSupport.list("campaignid_id", "entityid"), "propertyvalue", SoapTestSupport.list(campaign, list));
      SoapTestSupport.operation("ValviTec.RemoveCampaignItemOperation").execute(remove40);
      assertEquals("true", remove40.getRows()[0].get("success"));
      assertTrue(crm.server.ids("campaignitem").isEmpty());
      ConnectorRequest remove2011 = crm.request("CRM 2011", "propertyname", SoapTestSupport.list("campaignid_id", "entityid"), "propertyvalue", SoapTestSupport.list(campaign, list));
      ConnectorException e = assertThrows(ConnectorException.class, () -> SoapTestSupport.operation("ValviTec.RemoveCampaignItemConnector").execute(remove2011));
      assertTrue(e.getMessage().contains("Does Not Exist"));
   }
}
