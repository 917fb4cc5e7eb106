/*
 * Compares entity listing, entity description and organisation description between the CRM 2011
 * and CRM4.0 operations, run against a local CrmOrganizationServer. The two entity lists must
 * agree name for name. Describing account must type revenue as money and expose the primary
 * contact as a lookup. Both organisation describes must report testorg.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Entity listing, entity metadata and organisation describe, on both endpoint versions. */
class SoapMetadataTest
{
   private final SoapTestSupport crm = new SoapTestSupport();

   SoapMetadataTest() throws Exception {
   }

   @AfterEach
   void stop() {
      crm.server.stop();
   }

   /**
    * Joins one output column of every row with a comma after each entry, e.g.
    * "account,contact,lead,". The trailing comma lets a prefix check match whole names only.
    */
   private static String names(AttributeMetadata[] rows, String output) {
      StringBuilder sb = new StringBuilder();
      for (AttributeMetadata r : rows) {
         sb.append(r.get(output)).append(',');
      }
      return sb.toString();
   }

   @Test
   void listEntities2011And40() throws Exception {
      ConnectorRequest list2011 = crm.request("CRM 2011");
      SoapTestSupport.operation("ValviTec.RetrieveEntitiesRequest").execute(list2011);
      ConnectorRequest list40 = crm.request("CRM4.0");
      SoapTestSupport.operation("ValviTec.EntityListCommand").execute(list40);
      assertTrue(names(list2011.getRows(), "entityname").startsWith("account,contact,lead,"));
      assertEquals(names(list2011.getRows(), "entityname"), names(list40.getRows(), "entityname"));
   }

   @Test
   void describeEntityColumns2011And40() throws Exception {
      ConnectorRequest request = crm.request("CRM 2011", "entityset", "account");
      // The 2011 describe is driven step by step: the string from buildRequest feeds
      // parseEntityMetadata, which adds one row per column to the request, and
      // fetchEntityMetadata, which returns a column-to-type table.
      String xml = new DescribeEntityOperation().buildRequest(request);
      SoapRequestBuilder.parseEntityMetadata(null, request, xml);
      Hashtable types = SoapRequestBuilder.fetchEntityMetadata(request, xml);
      assertEquals("money", types.get("revenue"));
      assertEquals("lookup", types.get("primarycontactid"));
      boolean statusDescribed = false;
      for (AttributeMetadata row : request.getRows()) {
         if ("statuscode".equals(row.get("logicalname"))) {
            // Option sets arrive in the values column as tab-separated fields; the test looks for
            // the Inactive entry of statuscode.
            statusDescribed = row.get("values").contains("Inactive\t2\t1");
         }
      }
      assertTrue(statusDescribed);

      ConnectorRequest request40 = crm.request("CRM4.0", "entityset", "account");
      Hashtable types40 = CrmSoapRequestBuilder.describeEntity(request40, new EntityMetadataRequest().retrieve(request40));
      assertEquals("money", types40.get("revenue"));
      // The 4.0 describe lists a lookup as separate suffixed keys. The one starting with
      // primarycontactid_l must be primarycontactid_logicalname.
      assertEquals("primarycontactid_logicalname", ((String) types40.keySet().stream().filter(k -> ((String) k).startsWith("primarycontactid_l")).findFirst().get()));
   }

   @Test
   void describeOrganization2011And40() throws Exception {
      ConnectorRequest org2011 = crm.request("CRM 2011");
      SoapTestSupport.operation("ValviTec.CrmDiscoveryConnector").execute(org2011);
      assertEquals("testorg", org2011.getRows()[0].get("name"));
      ConnectorRequest org40 = crm.request("CRM4.0", "password", "secret");
      SoapTestSupport.operation("ValviTec.OrganizationDescriber").execute(org40);
      assertEquals("testorg", org40.getRows()[0].get("name"));
      assertEquals("2", org40.getRows()[0].get("pricingdecimalprecision"));
   }
}
