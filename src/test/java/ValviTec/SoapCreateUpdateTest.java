/*
 * Runs single create and update operations and a multi-item delete against a local CRM 2011
 * server, reading the stored entities back from the server to confirm them. Operations are looked
 * up by class name through SoapTestSupport and executed on a ConnectorRequest built from a crm
 * version and key/value inputs, and the results come back as rows with success, id and
 * errors_message. The last two tests route the create through CrmAuthFront with a domain account,
 * once with matching and once with mismatched credentials.
 */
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
      // The entity set and property types are given in mixed case, yet the entity is stored under
      // account, so case doesn't matter here.
      ConnectorRequest create = crm.request("CRM 2011", "entityset", "Account",
         "propertyname", SoapTestSupport.list("name", "revenue", "industrycode"),
         "propertytype", SoapTestSupport.list("String", "Money", "Picklist"),
         "propertyvalue", SoapTestSupport.list("Contoso", "1500.5", "2"));
      SoapTestSupport.operation("ValviTec.CreateEntityOperation").execute(create);
      AttributeMetadata[] rows = create.getRows();
      assertEquals(1, rows.length);
      assertEquals("true", rows[0].get("success"));
      String id = rows[0].get("id");
      assertEquals("Contoso", crm.stored("account", id).get("name"));
      // The Money value is stored with the same text, 1500.5.
      assertEquals("1500.5", crm.stored("account", id).get("revenue"));

      ConnectorRequest update = crm.request("CRM 2011", "entityset", "account", "id", id,
         "propertyname", SoapTestSupport.list("name"), "propertytype", SoapTestSupport.list("string"), "propertyvalue", SoapTestSupport.list("Fabrikam"));
      SoapTestSupport.operation("ValviTec.UpdateEntityConnector").execute(update);
      assertEquals("true", update.getRows()[0].get("success"));
      assertEquals("Fabrikam", crm.stored("account", id).get("name"));
   }

   @Test
   void updateWithoutIdFailsBeforeSending() throws Exception {
      // No id input is given, so the connector throws before any request is sent, tagged
      // CoreException.
      ConnectorRequest update = crm.request("CRM 2011", "entityset", "account",
         "propertyname", SoapTestSupport.list("name"), "propertytype", SoapTestSupport.list("string"), "propertyvalue", SoapTestSupport.list("X"));
      ConnectorException e = assertThrows(ConnectorException.class, () -> SoapTestSupport.operation("ValviTec.UpdateEntityConnector").execute(update));
      assertEquals("The Id attribute is null or empty", e.getMessage());
      assertEquals("CoreException", e.getComponent());
   }

   @Test
   void deleteManyReportsEachItem2011() throws Exception {
      String[] ids = new String[2];
      for (int i = 0; i < 2; i++) {
         ConnectorRequest create = crm.request("CRM 2011", "entityset", "account",
            "propertyname", SoapTestSupport.list("name"), "propertytype", SoapTestSupport.list("string"), "propertyvalue", SoapTestSupport.list("A" + i));
         SoapTestSupport.operation("ValviTec.CreateEntityOperation").execute(create);
         ids[i] = create.getRows()[0].get("id");
      }
      ConnectorRequest delete = crm.request("CRM 2011", "entityset", "account", "entitycount", "3", "entitystartIndex", "0",
         "entityid:request0", ids[0], "entityid:request1", ids[1], "entityid:request2", ids[1]);
      SoapTestSupport.operation("ValviTec.DeleteEntities").execute(delete);
      AttributeMetadata[] rows = delete.getRows();
      assertEquals(3, rows.length);
      assertEquals("true", rows[0].get("success"));
      assertEquals("true", rows[1].get("success"));
      assertEquals("false", rows[2].get("success"));
      // Items run in order, and the failure of the third doesn't undo the first two.
      assertTrue(rows[2].get("errors_message").contains("Does Not Exist"));
      assertTrue(crm.server.ids("account").isEmpty());
   }

   @Test
   void createThroughTheCredentialChannelOnPremise() throws Exception {
      // The front accepts the domain account CORP\admin with password secret and records every
      // message it receives.
      CrmAuthFront front = new CrmAuthFront(crm.server, "none", "CORP\\admin", "secret");
      ConnectorRequest create = crm.request("CRM 2011", "entityset", "lead",
         "propertyname", SoapTestSupport.list("subject"), "propertytype", SoapTestSupport.list("string"), "propertyvalue", SoapTestSupport.list("Web lead"));
      // securitydata supplies user, password and domain, which must match the account the front
      // expects.
      create.setConnectionString(create.getConnectionString() + ";securitydata='admin;secret;CORP'");
      SoapTestSupport.operation("ValviTec.CreateEntityOperation").execute(create);
      assertEquals("Web lead", crm.stored("lead", create.getRows()[0].get("id")).get("subject"));
      assertEquals(3, front.received.size());
      // Of the three messages the front sees, the third carries EncryptedData, and the subject
      // text appears in none of them.
      assertTrue(front.received.get(2).contains("EncryptedData"));
      assertFalse(String.join("", front.received).contains("Web lead"));
   }

   @Test
   void credentialChannelWithAWrongPasswordIsRefused() throws Exception {
      // The front expects the password other while securitydata sends secret, so the token request
      // fails.
      new CrmAuthFront(crm.server, "none", "CORP\\admin", "other");
      ConnectorRequest create = crm.request("CRM 2011", "entityset", "lead",
         "propertyname", SoapTestSupport.list("subject"), "propertytype", SoapTestSupport.list("string"), "propertyvalue", SoapTestSupport.list("Web lead"));
      create.setConnectionString(create.getConnectionString() + ";securitydata='admin;secret;CORP'");
      ConnectorException e = assertThrows(ConnectorException.class, () -> SoapTestSupport.operation("ValviTec.CreateEntityOperation").execute(create));
      assertEquals("CoreException", e.getComponent());
      assertEquals("Server reported error: The request for security token could not be satisfied because authentication failed.", e.getMessage());
      // No lead is stored when authentication fails.
      assertTrue(crm.server.ids("lead").isEmpty());
   }
}
