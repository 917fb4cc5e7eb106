/*
 * Exercises the CRM4.0 create, paged retrieve and update operations against a local
 * CrmOrganizationServer that SoapTestSupport starts for each test instance. A contact is created
 * first so that one account can point at it through a lookup. The two accounts are then read one
 * per page in name order, and the first page's rows@next value is fed back as the second page's
 * paging inputs. Finally the first account is renamed, and the change is checked in the server's
 * store. stop() shuts the server down after every test.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SoapCrm40Test
{
   private final SoapTestSupport crm = new SoapTestSupport();

   SoapCrm40Test() throws Exception {
   }

   @AfterEach
   void stop() {
      crm.server.stop();
   }

   /**
    * Creates one account through SoapCreateCommand and returns its id, failing the test unless the
    * first row reports success "true". With a null contactId only the name is sent. Otherwise the
    * lookup goes out as two extra properties of type lookup: the id, and the logical name fixed to
    * "contact".
    */
   private String create(String name, String contactId) throws Exception {
      ConnectorRequest create = contactId == null
         ? crm.request("CRM4.0", "entityset", "account", "propertyname", SoapTestSupport.list("name"), "propertytype", SoapTestSupport.list("string"), "propertyvalue", SoapTestSupport.list(name))
         : crm.request("CRM4.0", "entityset", "account", "propertyname", SoapTestSupport.list("name", "primarycontactid_id", "primarycontactid_logicalname"),
            "propertytype", SoapTestSupport.list("string", "lookup", "lookup"), "propertyvalue", SoapTestSupport.list(name, contactId, "contact"));
      SoapTestSupport.operation("ValviTec.SoapCreateCommand").execute(create);
      assertEquals("true", create.getRows()[0].get("success"));
      return create.getRows()[0].get("id");
   }

   @Test
   void createPageAndUpdate40() throws Exception {
      ConnectorRequest contact = crm.request("CRM4.0", "entityset", "contact", "propertyname", SoapTestSupport.list("firstname", "lastname"),
         "propertytype", SoapTestSupport.list("string", "string"), "propertyvalue", SoapTestSupport.list("Jo", "Doe"));
      SoapTestSupport.operation("ValviTec.SoapCreateCommand").execute(contact);
      String contactId = contact.getRows()[0].get("id");
      String alpha = create("Alpha", contactId);
      create("Beta", null);
      // The server stores the lookup under primarycontactid, without the _id suffix, and keeps the
      // contact id exactly as it was given.
      assertEquals(contactId, crm.stored("account", alpha).get("primarycontactid"));

      ConnectorRequest first = crm.request("CRM4.0", "entityset", "account", "select", "name,primarycontactid", "orderby", "name asc", "pagesize", "1");
      SoapTestSupport.operation("ValviTec.RetrieveMultipleRequest").execute(first);
      AttributeMetadata[] rows = first.getRows();
      assertEquals(1, rows.length);
      assertEquals("Alpha", rows[0].get("name"));
      // The paged read returns the lookup id upper-cased and wrapped in braces. It also returns a
      // display name built from the contact's first and last names ("Jo Doe").
      assertEquals("{" + contactId.toUpperCase() + "}", rows[0].get("primarycontactid_id"));
      assertEquals("Jo Doe", rows[0].get("primarycontactid_name"));
      // rows@next holds the paging state as CRLF-separated fields: results returned, page count
      // and, when present, the cookie. split without a limit drops a trailing empty cookie, which
      // is why the next request checks the length before reading next[2].
      String[] next = rows[0].get("rows@next").split("\r\n");

      ConnectorRequest second = crm.request("CRM4.0", "entityset", "account", "select", "name", "orderby", "name asc", "pagesize", "1",
         "resultsreturned", next[0], "pagecount", next[1], "cookiestring", next.length > 2 ? next[2] : "");
      SoapTestSupport.operation("ValviTec.RetrieveMultipleRequest").execute(second);
      assertEquals("Beta", second.getRows()[0].get("name"));

      // An update needs both the record id and primarykey, which names the key column. Only the
      // properties listed are changed.
      ConnectorRequest update = crm.request("CRM4.0", "entityset", "account", "id", alpha, "primarykey", "accountid",
         "propertyname", SoapTestSupport.list("name"), "propertytype", SoapTestSupport.list("string"), "propertyvalue", SoapTestSupport.list("Gamma"));
      SoapTestSupport.operation("ValviTec.UpdateConnector").execute(update);
      assertEquals("true", update.getRows()[0].get("success"));
      assertEquals("Gamma", crm.stored("account", alpha).get("name"));
   }
}
