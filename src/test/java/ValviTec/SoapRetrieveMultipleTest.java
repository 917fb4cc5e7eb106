/*
 * Pages two accounts one at a time, in name order, through the 2011 RetrieveMultipleConnector. The
 * paging fields from the first page's rows@next are fed into the second request. The test runs on
 * its own server, which stop() shuts down.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SoapRetrieveMultipleTest
{
   private final SoapTestSupport crm = new SoapTestSupport();

   SoapRetrieveMultipleTest() throws Exception {
   }

   @AfterEach
   void stop() {
      crm.server.stop();
   }

   /**
    * Creates an account with only a name, through the 2011 create operation, and returns its id.
    */
   private String create(String name) throws Exception {
      ConnectorRequest create = crm.request("CRM 2011", "entityset", "account",
         "propertyname", SoapTestSupport.list("name"), "propertytype", SoapTestSupport.list("string"), "propertyvalue", SoapTestSupport.list(name));
      SoapTestSupport.operation("ValviTec.CreateEntityOperation").execute(create);
      return create.getRows()[0].get("id");
   }

   @Test
   void pagesThroughAccountsWithPageSizeOne2011() throws Exception {
      create("Alpha");
      create("Beta");
      ConnectorRequest first = crm.request("CRM 2011", "entityset", "account", "select", "name", "orderby", "name asc", "pagesize", "1");
      SoapTestSupport.operation("ValviTec.RetrieveMultipleConnector").execute(first);
      AttributeMetadata[] rows = first.getRows();
      assertEquals(1, rows.length);
      assertEquals("Alpha", rows[0].get("name"));
      // The fields are results returned, page count and cookie. After the first page the page
      // count field is already "2", and it is sent back as pagecount.
      String[] next = rows[0].get("rows@next").split("\r\n");
      assertEquals("2", next[1]);

      ConnectorRequest second = crm.request("CRM 2011", "entityset", "account", "select", "name", "orderby", "name asc", "pagesize", "1",
         "resultsreturned", next[0], "pagecount", next[1], "cookiestring", next[2]);
      SoapTestSupport.operation("ValviTec.RetrieveMultipleConnector").execute(second);
      rows = second.getRows();
      assertEquals(1, rows.length);
      assertEquals("Beta", rows[0].get("name"));
      // The last page carries no rows@next, which is how a caller knows paging has ended.
      assertNull(rows[0].get("rows@next"));
   }
}
