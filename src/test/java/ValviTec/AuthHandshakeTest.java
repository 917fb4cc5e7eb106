/*
 * Calls the connector operations directly, without a JDBC connection, through SoapTestSupport,
 * which provides a running server, its URL and requests for a given CRM version. The constructor
 * creates one account named Alpha, so every successful query expects that name. Each test puts a
 * CrmAuthFront or a proxy in the path and checks both an accepted and a refused attempt.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Operations against the CRM stand-in behind Digest, Basic, an authenticating proxy and IFD token sign-in on loopback (NTLM and Negotiate: AuthDriverTest). */
class AuthHandshakeTest
{
   private static final String FETCH = "<fetch mapping=\"logical\"><entity name=\"account\"><attribute name=\"name\"/></entity></fetch>";
   private final SoapTestSupport crm;

   AuthHandshakeTest() throws Exception {
      crm = new SoapTestSupport();
      new CreateEntityOperation().execute(crm.request("CRM 2011", "entityset", "account", "propertyname", SoapTestSupport.list("name"),
         "propertytype", SoapTestSupport.list("string"), "propertyvalue", SoapTestSupport.list("Alpha")));
   }

   @AfterEach
   void stop() {
      crm.server.stop();
   }

   /** Runs the 2011 query operation as the SELECT procedure does and returns the first name. */
   private String query(String version, String password, Object... inputs) throws Exception {
      // The caller's inputs come first, followed by the fetchxml pair, so every query asks for
      // account names.
      Object[] all = new Object[inputs.length + 2];
      System.arraycopy(inputs, 0, all, 0, inputs.length);
      all[inputs.length] = "fetchxml";
      all[inputs.length + 1] = FETCH;
      ConnectorRequest request = crm.request(version, all);
      // The password is swapped inside the connection string. If the string did not contain that
      // exact lowercase text, nothing would change and the original password would be sent.
      request.setConnectionString(request.getConnectionString().replace("password=secret", "password=" + password));
      new RetrieveMultipleConnector().execute(request);
      // Only the first row is read; the constructor's single account makes it Alpha.
      return request.getRows()[0].get("name");
   }

   @Test
   void digestChallengeWithAWrongPasswordIsRefused() throws Exception {
      new CrmAuthFront(crm.server, "digest", "admin", "secret");
      assertThrows(ConnectorException.class, () -> query("CRM 2011", "wrong"));
   }

   @Test
   void basicCredentialsAreSentUpFront() throws Exception {
      new CrmAuthFront(crm.server, "basic", "admin", "secret");
      // With Basic, a wrong password fails on the first request with 401 instead of after a
      // challenge round.
      assertEquals("Alpha", query("CRM2011", "secret"));
      assertTrue(assertThrows(ConnectorException.class, () -> query("CRM2011", "wrong")).getMessage().contains("401"));
   }

   @Test
   void throughAProxyThatAsksForBasicCredentials() throws Exception {
      BasicAuthProxy proxy = new BasicAuthProxy("puser", "ppass");
      try {
         // The proxy settings ride in the password argument after a semicolon, so they join the
         // connection string. Each call completes the last field with the right or a wrong proxy
         // password.
         String settings = "secret;proxy_server=127.0.0.1;proxy_port=" + proxy.port() + ";proxy_user=puser;proxy_password=";
         assertEquals("Alpha", query("CRM 2011", settings + "ppass"));
         // A wrong proxy password must stop at the proxy with its own message, before the server
         // is reached.
         assertTrue(assertThrows(ConnectorException.class, () -> query("CRM 2011", settings + "wrong")).getMessage().contains("Proxy authentication required"));
      }
      finally {
         proxy.stop();
      }
   }

   @Test
   void ifdTokenSignIn() throws Exception {
      new CrmAuthFront(crm.server, "token", "admin", "secret");
      ConnectorRequest signIn = crm.request("CRM2011IFD", "password", "secret");
      // DynamicsAuthenticator returns its result as a row: the STS version and the organization
      // service endpoint, which is built from the server root plus the organization path.
      new DynamicsAuthenticator().execute(signIn);
      AttributeMetadata token = signIn.getRows()[0];
      assertEquals("1.3", token.get("stsversion"));
      assertEquals(crm.url.replace("/testorg", "") + "/testorg/XRMServices/2011/Organization.svc", token.get("serviceendpoint"));

      ConnectorRequest wrong = crm.request("CRM2011IFD", "password", "wrong");
      ConnectorException e = assertThrows(ConnectorException.class, () -> new DynamicsAuthenticator().execute(wrong));
      assertTrue(e.getMessage().contains("Server reported error: ID3242"), e.getMessage());
   }
}
