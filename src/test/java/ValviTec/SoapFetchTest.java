/*
 * Tests paged and aggregate FetchXML retrieval through operations that SoapTestSupport looks up by
 * class name. Each test gets a fresh SoapTestSupport whose server is seeded with four accounts in
 * the constructor and stopped after the test. The pages helper runs page one with a page size of 2
 * and splits the rows@next value of its last row into the paging inputs for page two. It then
 * joins the names from both pages.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SoapFetchTest
{
   private final SoapTestSupport crm = new SoapTestSupport();
   /**
    * Sorts by name and keeps accounts whose name starts with A or whose revenue exceeds 100. Of
    * the four seeded accounts, Alpha, Avon and Beta match, while Gamma (revenue 50) does not.
    */
   private static final String FETCH = "<fetch mapping=\"logical\"><entity name=\"account\"><attribute name=\"name\"/><attribute name=\"revenue\"/>"
      + "<order attribute=\"name\"/><filter type=\"or\"><condition attribute=\"name\" operator=\"like\" value=\"A%\"/><condition attribute=\"revenue\" operator=\"gt\" value=\"100\"/></filter></entity></fetch>";

   SoapFetchTest() throws Exception {
      // JUnit builds a new instance for each test by default, so each test starts from these four
      // accounts on its own server.
      for (String[] a : new String[][] { { "Alpha", "5" }, { "Beta", "500" }, { "Gamma", "50" }, { "Avon", "1" } }) {
         ConnectorRequest create = crm.request("CRM 2011", "entityset", "account", "propertyname", SoapTestSupport.list("name", "revenue"),
            "propertytype", SoapTestSupport.list("string", "money"), "propertyvalue", SoapTestSupport.list(a[0], a[1]));
         SoapTestSupport.operation("ValviTec.CreateEntityOperation").execute(create);
      }
   }

   @AfterEach
   void stop() {
      crm.server.stop();
   }

   /** Runs the operation page by page, feeding each page's rows@next back, and returns the names in order. */
   private String pages(ResponseHandler first, ResponseHandler second, String version, String input) throws Exception {
      ConnectorRequest page1 = crm.request(version, input, FETCH, "pagesize", "2");
      first.execute(page1);
      AttributeMetadata[] rows = page1.getRows();
      assertEquals(2, rows.length);
      // Holds results returned, page count and cookie, separated by CRLF. The limit of -1 keeps
      // empty trailing parts, so indexes 0 to 2 exist whenever both separators are present.
      String[] next = rows[1].get("rows@next").split("\r\n", -1);
      ConnectorRequest page2 = crm.request(version, input, FETCH, "pagesize", "2", "resultsreturned", next[0], "pagecount", next[1], "cookiestring", next[2]);
      second.execute(page2);
      String names = rows[0].get("name") + "," + rows[1].get("name");
      for (AttributeMetadata r : page2.getRows()) {
         names += "," + r.get("name");
         // No page follows page two, so its rows carry no rows@next.
         assertNull(r.get("rows@next"));
      }
      return names;
   }

   @Test
   void fetchPagesWithCookie2011() throws Exception {
      assertEquals("Alpha,Avon,Beta", pages(SoapTestSupport.operation("ValviTec.CrmFetchRetriever"), SoapTestSupport.operation("ValviTec.CrmFetchRetriever"), "CRM 2011", "fetchxml"));
   }

   @Test
   void fetchPagesWithCookie40() throws Exception {
      assertEquals("Alpha,Avon,Beta", pages(SoapTestSupport.operation("ValviTec.FetchPagingProcessor"), SoapTestSupport.operation("ValviTec.FetchPagingProcessor"), "CRM4.0", "fetchxml"));
      // a limit holds on a single page too
      ConnectorRequest limited = crm.request("CRM4.0", "fetchxml", FETCH, "top", "1");
      SoapTestSupport.operation("ValviTec.FetchPagingProcessor").execute(limited);
      assertEquals(1, limited.getRows().length);
   }

   @Test
   void retrieveMultipleByFetchXml2011() throws Exception {
      assertEquals("Alpha,Avon,Beta", pages(SoapTestSupport.operation("ValviTec.RetrieveMultipleConnector"), SoapTestSupport.operation("ValviTec.RetrieveMultipleConnector"), "CRM 2011", "fetchxml"));
   }

   @Test
   void aggregatesAndLinkedEntities2011() throws Exception {
      ConnectorRequest sum = crm.request("CRM 2011", "fetchxml", "<fetch mapping=\"logical\" aggregate=\"true\"><entity name=\"account\">"
         + "<attribute name=\"revenue\" alias=\"total\" aggregate=\"sum\"/><attribute name=\"accountid\" alias=\"n\" aggregate=\"count\"/></entity></fetch>");
      SoapTestSupport.operation("ValviTec.CrmFetchRetriever").execute(sum);
      // 556 is the sum of the revenues 5 + 500 + 50 + 1, and 4 is the count of accounts.
      assertEquals("556", sum.getRows()[0].get("total"));
      assertEquals("4", sum.getRows()[0].get("n"));

      // Index 1 is expected to be Beta, the second account seeded, which relies on ids keeping
      // insertion order.
      String beta = crm.server.ids("account").get(1);
      ConnectorRequest contact = crm.request("CRM 2011", "entityset", "contact", "propertyname", SoapTestSupport.list("lastname", "parentcustomerid_id", "parentcustomerid_logicalname"),
         "propertytype", SoapTestSupport.list("string", "customer", "customer"), "propertyvalue", SoapTestSupport.list("Ray", beta, "account"));
      SoapTestSupport.operation("ValviTec.CreateEntityOperation").execute(contact);
      ConnectorRequest joined = crm.request("CRM 2011", "fetchxml", "<fetch mapping=\"logical\"><entity name=\"contact\"><attribute name=\"lastname\"/>"
         + "<link-entity name=\"account\" from=\"accountid\" to=\"parentcustomerid\" alias=\"a\"><attribute name=\"name\"/></link-entity></entity></fetch>");
      SoapTestSupport.operation("ValviTec.CrmFetchRetriever").execute(joined);
      assertEquals("Ray", joined.getRows()[0].get("lastname"));
      // Link-entity attributes come back prefixed with the link alias and an underscore, as in
      // a_name.
      assertEquals("Beta", joined.getRows()[0].get("a_name"));
   }
}
