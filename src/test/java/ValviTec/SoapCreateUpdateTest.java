package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SoapCreateUpdateTest
{
   private final SoapTestSupport crm = new SoapTestSupport();

   SoapCreateUpdateTest() throws Exception {
   }

   @AfterEach
   void stop() {
      crm.server.stop();
   }

   @Test
   void createAndUpdateOneEntity2011() throws Exception {
      ConnectorRequest create = crm.request("CRM 2011", "entityset", "Account",
         "propertyname", SoapTestSupport.list("name", "revenue", "industrycode"),
         "propertytype", SoapTestSupport.list("String", "Money", "Picklist"),
         "propertyvalue", SoapTestSupport.list("Contoso", "1500.5", "2"));
      new CreateEntityOperation().execute(create);
      AttributeMetadata[] rows = create.getRows();
      assertEquals(1, rows.length);
      assertEquals("true", rows[0].get("success"));
      String id = rows[0].get("id");
      assertEquals("Contoso", crm.stored("account", id).get("name"));
      assertEquals("1500.5", crm.stored("account", id).get("revenue"));

      ConnectorRequest update = crm.request("CRM 2011", "entityset", "account", "id", id,
         "propertyname", SoapTestSupport.list("name"), "propertytype", SoapTestSupport.list("string"), "propertyvalue", SoapTestSupport.list("Fabrikam"));
      new UpdateEntityConnector().execute(update);
      assertEquals("true", update.getRows()[0].get("success"));
      assertEquals("Fabrikam", crm.stored("account", id).get("name"));
   }
}
