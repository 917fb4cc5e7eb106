/*
 * Opens JDBC connections by URL through DriverManager against a local CrmOrganizationServer with a
 * CrmAuthFront in front of it, one kind of authentication per case. Each test gets a fresh server
 * on its own port holding one account named Alpha, so reading back Alpha proves that sign-in and
 * the query both went through. The URL's loginhost sends sign-in to the same loopback port. The
 * front's received list keeps the requests it saw, and some tests search it to check what went
 * over the wire.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A SELECT through DriverManager against the CRM stand-in behind each kind of authentication front, sign-in hosts on loopback. */
class AuthDriverTest
{
   private CrmOrganizationServer server;
   private int port;

   @BeforeEach
   void start() throws Exception {
      server = new CrmOrganizationServer("testorg");
      // start(0) returns the port actually in use, and every URL below is built from it.
      port = server.start(0);
      Map<String, CrmOrganizationServer.Val> account = new LinkedHashMap<String, CrmOrganizationServer.Val>();
      account.put("name", CrmOrganizationServer.Val.of("string", "Alpha"));
      server.insert("account", account);
   }

   @AfterEach
   void stop() {
      server.stop();
   }

   /** The first account name read through a driver connection with the given settings. */
   private String select(String front, String password, String settings) throws SQLException {
      // The front is constructed and not kept; construction alone is enough for the connection
      // below to meet its challenge, as the passing SELECTs show.
      new CrmAuthFront(server, front, "admin", "secret");
      // The password comes from the caller so the refusal test can reuse this path, and the
      // trailing settings choose CRMVersion and, where needed, AuthScheme.
      String url = "jdbc:crm:Url=http://127.0.0.1:" + port + "/testorg;User=admin;Password=" + password + ";loginhost=127.0.0.1:" + port + ";" + settings;
      try (java.sql.Connection c = DriverManager.getConnection(url)) {
         ResultSet rs = c.createStatement().executeQuery("SELECT name FROM account");
         assertTrue(rs.next());
         return rs.getString(1);
      }
   }

   @Test
   void windowsAuthenticationByScheme() throws Exception {
      assertEquals("Alpha", select("ntlm", "secret", "CRMVersion=CRM 2011"));
      assertEquals("Alpha", select("negotiate", "secret", "CRMVersion=CRM 2011;AuthScheme=Negotiate"));
   }

   @Test
   void digestAndBasicWhereTheServerAsks() throws Exception {
      assertEquals("Alpha", select("digest", "secret", "CRMVersion=CRM 2011"));
      assertEquals("Alpha", select("digest", "secret", "CRMVersion=CRM2013"));
      assertEquals("Alpha", select("basic", "secret", "CRMVersion=CRM 2011;AuthScheme=Basic"));
      assertEquals("Alpha", select("basic", "secret", "CRMVersion=CRM 4.0"));
   }

   @Test
   void ifdSignsEachRequestWithTheTokenItSignedInForOnAClockNotInUtc() throws Exception {
      java.util.TimeZone zone = java.util.TimeZone.getDefault();
      // A default zone that is not UTC makes the test fail if token timestamps follow the local
      // clock. The finally block restores the zone so later tests are unaffected.
      java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
      try {
         assertEquals("Alpha", select("token", "secret", "CRMVersion=CRM 2011IFD"));
      }
      finally {
         java.util.TimeZone.setDefault(zone);
      }
   }

   @Test
   void onlineSignsInForTheUrnOfTheOnlineHost() throws Exception {
      CrmAuthFront front = new CrmAuthFront(server, "token", "admin", "secret");
      // The Url names an online host, but sign-in still goes to the loopback loginhost. The check
      // after the block expects the first request to ask for the urn shown, which is derived from
      // the crm4 host.
      try (java.sql.Connection c = DriverManager.getConnection("jdbc:crm:Url=http://testorg.crm4.dynamics.com;User=admin;Password=secret;loginhost=127.0.0.1:" + port + ";CRMVersion=CRM Online")) {
         ResultSet rs = c.createStatement().executeQuery("SELECT name FROM account");
         assertTrue(rs.next());
         assertEquals("Alpha", rs.getString(1));
      }
      assertTrue(front.received.get(0).contains("<a:Address>urn:crmemea:dynamics.com</a:Address>"), front.received.get(0));
   }

   @Test
   void windowsSecurityDataOnPremiseGoesThroughTheCredentialChannel() throws Exception {
      // The front expects a domain-qualified user. The URL password is x, so the connection can
      // only succeed with the user, password and domain taken from SecurityData.
      CrmAuthFront front = new CrmAuthFront(server, "none", "CORP\\admin", "secret");
      String id = server.ids("account").get(0);
      try (java.sql.Connection c = DriverManager.getConnection("jdbc:crm:Url=http://127.0.0.1:" + port + "/testorg;User=admin;Password=x;CRMVersion=CRM 2011;SecurityData='admin;secret;CORP';QueryMethod=QueryExpression;DefaultPrecision=auto")) {
         ResultSet rs = c.createStatement().executeQuery("SELECT name FROM account WHERE name = 'Alpha'");
         assertTrue(rs.next());
         assertEquals("Alpha", rs.getString(1));
         // SetState is checked on the server side: statecode must read 1 afterwards, and the
         // delete must remove the id.
         c.createStatement().execute("EXEC SetState @Table = 'account', @Id = '" + id + "', @StateCode = '1', @StatusCode = '2'");
         assertEquals("1", server.get("account", id).get("statecode"));
         c.createStatement().executeUpdate("DELETE FROM account WHERE Id = '" + id + "'");
      }
      assertFalse(server.ids("account").contains(id));
      // At least one request must carry the SPNEGO exchange. In addition, every request that has a
      // SOAP body must either be encrypted or be part of that exchange, so no plain body was sent.
      assertTrue(front.received.stream().anyMatch(r -> r.contains(CrmAuthFront.SPNEGO)));
      assertTrue(front.received.stream().noneMatch(r -> r.contains("Body>") && !r.contains("EncryptedData") && !r.contains(CrmAuthFront.SPNEGO)));
   }

   @Test
   void deviceRegistrationThroughTheDriverSavesEncryptedCredentials(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
      new CrmAuthFront(server, "none", "admin", "secret");
      String file = dir.resolve("device.xml").toString();
      // CRM Online with a loginhost routes the device registration through the local front.
      String url = "jdbc:crm:Url=http://127.0.0.1:" + port + "/testorg;User=admin;Password=secret;loginhost=127.0.0.1:" + port + ";CRMVersion=CRM Online";
      try (java.sql.Connection c = DriverManager.getConnection(url); java.sql.CallableStatement call = c.prepareCall("GenerateDeviceCredential")) {
         call.setString("DeviceCredentialLocation", file);
         call.setString("DeviceCredentialPassword", "key");
         ResultSet rs = call.executeQuery();
         assertTrue(rs.next());
         // The device name is 11 followed by 24 lowercase letters or digits. The saved file must
         // name it but must not hold the device password in plain text.
         assertTrue(rs.getString("devicename").matches("11[0-9a-z]{24}"), rs.getString("devicename"));
         String saved = java.nio.file.Files.readString(java.nio.file.Path.of(file));
         assertTrue(saved.contains("username=\"" + rs.getString("devicename") + "\""), saved);
         assertFalse(saved.contains(rs.getString("devicepassword")));
         // A second run of the same call is refused with an SQLException.
         assertThrows(SQLException.class, call::executeQuery);
      }
   }

   @Test
   void wrongPasswordGivesTheServersRefusal() {
      // A wrong password surfaces the server's own refusal: the 401 status for NTLM, and error
      // ID3242 for IFD token sign-in.
      assertTrue(assertThrows(SQLException.class, () -> select("ntlm", "wrong", "CRMVersion=CRM 2011")).getMessage().contains("401 - Unauthorized"));
      assertTrue(assertThrows(SQLException.class, () -> select("token", "wrong", "CRMVersion=CRM 2011IFD")).getMessage()
         .contains("Server reported error: ID3242"));
   }
}
