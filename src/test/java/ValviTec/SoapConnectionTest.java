/*
 * Covers how crmversion decides the realm, auth scheme and live ID mode of a CrmConnection, and
 * how postEnvelope turns a SOAP fault into a tagged ConnectorException and logs both sides. It
 * also checks that SoapRequestBuilder signs the 2011 header, that connection properties are merged
 * for an IFD server, and the URL, token and device-credential helpers of UrlUtils. Each test
 * instance gets its own server from SoapTestSupport and a temporary directory for log and
 * credential files.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Connection set-up, SOAP posting, the 2011 header and the connector helpers of UrlUtils. */
class SoapConnectionTest
{
   private final SoapTestSupport crm = new SoapTestSupport();

   @TempDir
   File dir;

   SoapConnectionTest() throws Exception {
   }

   @AfterEach
   void stop() {
      crm.server.stop();
   }

   @Test
   void realmAndSchemeFollowTheCrmVersion() throws Exception {
      CrmConnection ifd = new CrmConnection();
      ifd.initAuthentication(crm.request("CRM2011IFD"));
      // For an IFD version the realm is the server URL itself and the auth scheme is basic.
      assertEquals(crm.url, ifd.authRealm);
      assertEquals("basic", ifd.connectionProperties.get("authscheme"));
      CrmConnection online = new CrmConnection();
      online.initAuthentication(crm.request("CRMOnline"));
      assertTrue(online.usesLiveIdAuth);
      // An unsupported crmversion throws a message telling the user to set that property.
      ConnectorException e = assertThrows(ConnectorException.class, () -> new CrmConnection().initAuthentication(crm.request("CRM 3.0")));
      assertTrue(e.getMessage().startsWith("Set the 'crmversion' connection string property"));
      // An orderby value without an order type is rejected.
      ConnectorException order = assertThrows(ConnectorException.class, () -> CrmConnection.buildOrderByClause(crm.request("CRM 2011", "orderby", "name"), "%1$s %2$s"));
      assertEquals("Invalid ordertype format.", order.getMessage());
   }

   @Test
   void postTurnsFaultsIntoTaggedErrorsAndLogs() throws Exception {
      File log = new File(dir, "soap.log");
      AttributeMetadata config = new AttributeMetadata();
      config.set("logfile", log.getPath());
      // At verbosity 3, postEnvelope writes both the request and the error response to the log
      // file.
      config.set("verbosity", "3");
      String envelope = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body><Delete xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\"><entityName>nosuch</entityName><id>" + java.util.UUID.randomUUID() + "</id></Delete></s:Body></s:Envelope>";
      // The envelope deletes from an entity the server doesn't know, so the server answers with a
      // fault.
      ConnectorException e = assertThrows(ConnectorException.class, () -> CrmConnection.postEnvelope(config, null, crm.url + "/XRMServices/2011/Organization.svc", envelope));
      assertEquals("CoreException", e.getComponent());
      // The server's fault text comes back after a "Server reported error:" prefix, tagged with
      // the CoreException component.
      assertEquals("Server reported error: The entity with a name = 'nosuch' was not found in the MetadataCache.", e.getMessage());
      String logged = new String(Files.readAllBytes(log.toPath()), "UTF-8");
      assertTrue(logged.contains("Post Envelope [Request]") && logged.contains("Post Envelope [Response Error]"));
   }

   @Test
   void signedHeaderCarriesHmacOfTheTimestamp() throws Exception {
      // A known key is set as the base64 proof token so the test can recompute the digest and
      // signature itself.
      byte[] key = "0123456789abcdef0123456789abcdef".getBytes("UTF-8");
      SoapRequestBuilder builder = new SoapRequestBuilder();
      builder.initAuthentication(crm.request("CRM 2011"));
      builder.connectionProperties.set("prooftoken", Base64.getEncoder().encodeToString(key));
      builder.connectionProperties.set("assertionid", "_token1");
      String header = builder.buildSoapEnvelope(null, "Create", crm.url, false);
      // The SHA-1 digest and the HMAC-SHA1 signature are checked over the exact text of the
      // Timestamp and SignedInfo elements as they appear in the header.
      String timestamp = header.substring(header.indexOf("<u:Timestamp"), header.indexOf("</u:Timestamp>") + "</u:Timestamp>".length());
      String signedInfo = header.substring(header.indexOf("<SignedInfo"), header.indexOf("</SignedInfo>") + "</SignedInfo>".length());
      String digest = Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-1").digest(timestamp.getBytes("UTF-8")));
      assertTrue(signedInfo.contains("<DigestValue>" + digest + "</DigestValue>"));
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(key, "HmacSHA1"));
      String signature = Base64.getEncoder().encodeToString(mac.doFinal(signedInfo.getBytes("UTF-8")));
      assertTrue(header.contains("<SignatureValue>" + signature + "</SignatureValue>"));
      // The assertion id is what names the signing key in the KeyIdentifier.
      assertTrue(header.contains(">_token1</o:KeyIdentifier>"));
   }

   @Test
   void mergeConnectionPropertiesFindsTheTokenServiceOfAnIfdServer() throws Exception {
      AttributeMetadata source = new AttributeMetadata();
      source.set("url", crm.url);
      source.set("organizationname", "testorg");
      source.set("CRM4.0Services", "true");
      source.set("defaultprecision", "4");
      source.set("callerid", "conn-caller");
      AttributeMetadata dest = new AttributeMetadata();
      // The request's callerId overrides the connection's callerid, CRM4.0Services true becomes
      // usev4services, and defaultprecision becomes pricingdecimalprecision.
      CrmConnectionConfig.copyConnectionProperties(crm.request("CRM2011IFD", "callerId", "request-caller"), source, dest, CrmConnectionConfig.crm2011IfdVersion);
      assertEquals("true", dest.get("usev4services"));
      assertEquals("4", dest.get("pricingdecimalprecision"));
      assertEquals("request-caller", dest.get("callerid"));
      String sts = crm.url.replace("/testorg", "") + "/adfs/services/trust/13/usernamemixed";
      assertEquals(sts, dest.get("stsurl"));
      // The token service URL is the server root plus the adfs username-mixed trust path, and it
      // is also written back into the source under _persist_stsurl.
      assertEquals(sts, source.get("_persist_stsurl"));
   }

   @Test
   void urlHelpersAndTokenAndDeviceCredentials() throws Exception {
      AttributeMetadata version = new AttributeMetadata();
      version.set("crmversion", "Dynamics 365");
      assertEquals(CrmConstants.DYNAMICS365, UrlUtils.resolveServiceType(version));
      version.set("crmversion", "CRM 3.0");
      assertThrows(ConnectorException.class, () -> UrlUtils.resolveServiceType(version));
      // The scheme and host are kept, the path is dropped, and the organization name is appended.
      assertEquals("https://host.example/org", UrlUtils.buildOrganizationUrl("org", "https://host.example/x/y/"));
      // The URL's path names sales while the organization given is support, which throws.
      assertThrows(ConnectorException.class, () -> UrlUtils.resolveOrganizationName("https://host.example/sales", "support"));
      assertEquals("urn:crmemea:dynamics.com", UrlUtils.getUrnAddress("org.crm4.dynamics.com"));

      // An instance is needed because parseSecurityToken stores its result in the securityToken
      // field.
      UrlUtils connector = new UrlUtils() {
      };
      // A WS-Trust Issue request for user admin is posted to RST2.srf at the server root, with
      // empty settings and no log.
      String reply = CrmConnection.postEnvelope(new AttributeMetadata(), null, crm.url.replace("/testorg", "") + "/RST2.srf",
         "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Header><o:Security xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><o:UsernameToken><o:Username>admin</o:Username></o:UsernameToken></o:Security></s:Header><s:Body><t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType></t:RequestSecurityToken></s:Body></s:Envelope>");
      connector.parseSecurityToken(reply);
      // The token kept is the whole EncryptedData element, and the second argument prints it if
      // the check fails.
      assertTrue(connector.securityToken.startsWith("<EncryptedData xmlns=\"http://www.w3.org/2001/04/xmlenc#\""), connector.securityToken);
      String cipher = connector.securityToken.replaceAll("(?s).*<CipherValue>(.*)</CipherValue>.*", "$1");
      // Decoding the CipherValue must give text that begins with the user name followed by a bar.
      assertTrue(new String(Base64.getDecoder().decode(cipher), "UTF-8").startsWith("admin|"));

      File file = new File(dir, "device.xml");
      ConnectorRequest request = crm.request("CRMOnline", "devicecredentiallocation", file.getPath());
      // Without a devicecredentialpassword, the password is written as plain text in the Pwd
      // element.
      UrlUtils.storeCredentials(request, "11device", "p@ss");
      assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("<Pwd>p@ss</Pwd>"));
      // Storing again into a file that already exists throws.
      assertThrows(ConnectorException.class, () -> UrlUtils.storeCredentials(request, "11device", "p@ss"));
      File encrypted = new File(dir, "device2.xml");
      UrlUtils.storeCredentials(crm.request("CRMOnline", "devicecredentiallocation", encrypted.getPath(), "devicecredentialpassword", "k"), "11device", "p@ss");
      // With a devicecredentialpassword set, the file no longer holds the password as plain text.
      assertFalse(new String(Files.readAllBytes(encrypted.toPath()), "UTF-8").contains("p@ss"));
   }

   @Test
   void faultMessagesInJapanese() {
      // The locale is global, so the finally block puts back English for the tests that follow.
      MessageFormatter.setLocale(MessageFormatter.JAPANESE);
      try {
         // The component tag stays CoreException whatever the locale.
         assertEquals("CoreException", CrmFaultFactory.formatTagged("CoreException", CrmFaultFactory.TypeUnresolved, "x").getComponent());
         assertFalse(CrmFaultFactory.format(CrmFaultFactory.TypeUnresolved, "x").startsWith("The type"));
      }
      finally {
         MessageFormatter.setLocale("en");
      }
      assertEquals("The type x could not be resolved.", CrmFaultFactory.format(CrmFaultFactory.TypeUnresolved, "x"));
   }
}
