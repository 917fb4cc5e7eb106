/*
 * Starts a CrmOrganizationServer for organisation testorg on a free loopback port and builds
 * ConnectorRequest objects aimed at it. It also finds operations by name. Each instance owns its
 * server, and callers must stop it. The operation registry is shared by all instances and built
 * once.
 */
package ValviTec;

import java.util.Map;

/** Starts the CRM stand-in on a free loopback port and builds requests for it as the driver does. */
final class SoapTestSupport
{
   /**
    * Built on the first operation() call and then reused by every test; the synchronized method
    * keeps it to a single scan.
    */
   private static PluginRegistry registry;
   final CrmOrganizationServer server = new CrmOrganizationServer("testorg");
   final String url;

   SoapTestSupport() throws Exception {
      // Port 0 lets the server pick a free port, whose number start returns; the url ends in the
      // organisation name.
      url = "http://127.0.0.1:" + server.start(0) + "/testorg";
   }

   /** A request for the given CRM version: connection string plus the inputs name, value, ... */
   ConnectorRequest request(String crmVersion, Object... inputs) {
      AttributeMetadata data = new AttributeMetadata();
      data.set("url", url);
      data.set("crmversion", crmVersion);
      data.set("user", "admin");
      data.set("organizationname", "testorg");
      data.set("pricingdecimalprecision", "2");
      // Inputs are name, value pairs. A String[] value adds one entry per element under the same
      // name, so lists become repeated attributes. Any other value is cast to String, and an odd
      // count of inputs throws at inputs[i + 1].
      for (int i = 0; i < inputs.length; i += 2) {
         Object v = inputs[i + 1];
         if (v instanceof String[]) {
            for (String s : (String[]) v) {
               data.addEntry((String) inputs[i], s);
            }
         }
         else {
            data.set((String) inputs[i], (String) v);
         }
      }
      ConnectorRequest request = new ConnectorRequest(data);
      // The connection string repeats url, version and organisation, and adds the password and
      // timeout, which the data above lacks.
      request.setConnectionString("user=admin;password=secret;timeout=10;url=" + url + ";organizationname=testorg;crmversion=" + crmVersion);
      return request;
   }

   /** An operation looked up by name, as the program finds it: from the registry's scan of the classes. */
   static synchronized ResponseHandler operation(String name) throws Exception {
      if (registry == null) {
         registry = new PluginRegistry();
         // Scans the directory or archive that PluginRegistry itself was loaded from.
         registry.scanPackage(new java.io.File(PluginRegistry.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(), "");
      }
      // Names are looked up lower-cased, and every call returns a new operation instance.
      return (ResponseHandler) registry.getOperation(name.toLowerCase()).newInstance();
   }

   static String[] list(String... values) {
      return values;
   }

   Map<String, String> stored(String entity, String id) {
      return server.get(entity, id);
   }
}
