/*
 * Sends two creates and then two updates to a local CRM 2011 server, each as one batch of named
 * sub-requests, and reads back one result row per sub-request. Each sub-request's entity set and
 * property names, types and values are keyed by a suffix of its name, such as propertyname:r0, and
 * entitycount with entitystartIndex selects which items run. A failing item gets success false and
 * an error message in its row, while the other items still apply.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SoapBatchTest
{
   /**
    * Each test instance gets a fresh server, which is stopped after every test.
    */
   private final SoapTestSupport crm = new SoapTestSupport();

   SoapBatchTest() throws Exception {
   }

   @AfterEach
   void stop() {
      crm.server.stop();
   }

   @Test
   void createManyThenUpdateManyInExecuteMultiple2011() throws Exception {
      ConnectorRequest add = crm.request("CRM 2011", "entitycount", "2", "entitystartIndex", "0",
         "multiplerequestname", SoapTestSupport.list("r0", "r1"), "entityset:r0", "account", "entityset:r1", "contact",
         "propertyname:r0", SoapTestSupport.list("name"), "propertytype:r0", SoapTestSupport.list("string"), "propertyvalue:r0", SoapTestSupport.list("Northwind"),
         "propertyname:r1", SoapTestSupport.list("lastname", "birthdate"), "propertytype:r1", SoapTestSupport.list("string", "datetime"), "propertyvalue:r1", SoapTestSupport.list("Smith", "1980-05-17 10:30:00"));
      SoapTestSupport.operation("ValviTec.AddEntities").execute(add);
      AttributeMetadata[] rows = add.getRows();
      assertEquals(2, rows.length);
      assertEquals("true", rows[0].get("success"));
      // Result rows follow the order of multiplerequestname, so r0's id is the account and r1's is
      // the contact.
      String account = rows[0].get("id");
      String contact = rows[1].get("id");
      assertEquals("Northwind", crm.stored("account", account).get("name"));
      assertEquals("Smith", crm.stored("contact", contact).get("lastname"));
      // Only the date and the T separator of the stored datetime are checked, not its time part.
      assertTrue(crm.stored("contact", contact).get("birthdate").startsWith("1980-05-17T"));

      ConnectorRequest update = crm.request("CRM 2011", "entitycount", "2", "entitystartIndex", "0",
         "multiplerequestname", SoapTestSupport.list("u0", "u1"), "entityset:u0", "account", "entityset:u1", "account",
         "entityId:u0", account, "entityId:u1", "11111111-2222-3333-4444-555555555555",
         "propertyname:u0", SoapTestSupport.list("numberofemployees"), "propertytype:u0", SoapTestSupport.list("integer"), "propertyvalue:u0", SoapTestSupport.list("42"),
         "propertyname:u1", SoapTestSupport.list("name"), "propertytype:u1", SoapTestSupport.list("string"), "propertyvalue:u1", SoapTestSupport.list("Nobody"));
      SoapTestSupport.operation("ValviTec.MultipleUpdateRequest").execute(update);
      rows = update.getRows();
      assertEquals(2, rows.length);
      assertEquals("true", rows[0].get("success"));
      assertEquals("false", rows[1].get("success"));
      assertTrue(rows[1].get("errors_message").contains("Does Not Exist"));
      // The first update is stored even though the second item in the same batch failed.
      assertEquals("42", crm.stored("account", account).get("numberofemployees"));
   }
}
