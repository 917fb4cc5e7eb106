/*
 * Fetches a document by HTTP GET into result, or builds a WS-Trust Issue envelope and pulls the
 * issued token, secret and key identifier out of a reply with regular expressions. The two paths
 * share no state: execute fills result and faultReason, and parseResponse fills the three public
 * token fields. The properties given at construction supply only the timeout.
 */
package ValviTec;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A request to a token or metadata service: execute GETs the URL (a WSDL or metadata document),
 * and parseResponse reads a token-service reply (RequestSecurityTokenResponse) into the issued
 * token XML, its binary secret and its key identifier.
 */
public class SecurityTokenRequest
{
   /**
    * Holds the inner XML of RequestedSecurityToken after parseResponse, which is the issued token
    * element itself; it is empty before that or when the reply had none.
    */
   public String securityToken = "";
   /**
    * This field and tokenId hold the trimmed text of the first BinarySecret and KeyIdentifier
    * elements, empty when absent.
    */
   public String binarySecret = "";
   public String tokenId = "";
   private final AttributeMetadata properties;
   private String url = "";
   private String result = "";
   /**
    * Holds the error body of the last failed execute; it is cleared at the start of each execute,
    * so it never describes an earlier call.
    */
   private String faultReason = "";

   public SecurityTokenRequest() {
      this(new AttributeMetadata());
   }

   public SecurityTokenRequest(AttributeMetadata properties) {
      this.properties = properties;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public void execute() throws Exception {
      // Clearing both first means a send that throws leaves result empty instead of holding the
      // previous document.
      result = "";
      faultReason = "";
      // The timeout is in seconds, with 60 passed as the fallback; zero or a negative value leaves
      // the client without a connect timeout. It bounds only connecting, not the wait for the
      // reply.
      int timeout = StringUtil.toInt(properties.get("timeout"), 60);
      HttpClient.Builder builder = HttpClient.newBuilder();
      if (timeout > 0) {
         builder.connectTimeout(Duration.ofSeconds(timeout));
      }
      // The default client does not follow redirects, so a 3xx reply passes the status check and
      // its body becomes the result.
      HttpResponse<String> response = builder.build().send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
      // Any status from 400 up stores the body before throwing, so a caller that catches the
      // IOException can still read the server's message through getFaultReason.
      if (response.statusCode() >= 400) {
         faultReason = response.body();
         throw new java.io.IOException("HTTP " + response.statusCode() + " returned by " + url);
      }
      result = response.body();
   }

   public String getResult() {
      return result;
   }

   public String getFaultReason() {
      return faultReason;
   }

   public void close() {
      // Only result is cleared; the token fields and faultReason keep their values.
      result = "";
   }

   /**
    * The WS-Trust Issue request (SOAP 1.2, username token) for a symmetric-key token that applies
    * to appliesTo, addressed to the token service at stsUrl: WS-Trust 2005 for the online sign-in,
    * else WS-Trust 1.3 (ADFS usernamemixed).
    */
   public String buildRequest(String user, String password, String appliesTo, String stsUrl, boolean wsTrust2005) {
      // The chosen trust namespace is reused for the Action, the RequestSecurityToken element,
      // KeyType and RequestType, so the two versions differ only in these namespaces and the
      // policy one.
      String trust = wsTrust2005 ? "http://schemas.xmlsoap.org/ws/2005/02/trust" : "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
      String policy = wsTrust2005 ? "http://schemas.xmlsoap.org/ws/2004/09/policy" : "http://www.w3.org/ns/ws-policy";
      // Element 0 goes into Created and element 1 into Expires, each followed by a literal Z.
      String[] times = CrmConnection.createTimestamps();
      // Every caller-supplied value goes through escapeXml, so a character such as & or < in a
      // password cannot break the envelope; MessageID and the UsernameToken Id each get a fresh
      // random UUID.
      return "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\""
         + " xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
         + "<s:Header><a:Action s:mustUnderstand=\"1\">" + trust + "/RST/Issue</a:Action>"
         + "<a:MessageID>urn:uuid:" + java.util.UUID.randomUUID() + "</a:MessageID>"
         + "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
         + "<a:To s:mustUnderstand=\"1\">" + StringUtil.escapeXml(stsUrl) + "</a:To>"
         + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
         + "<u:Timestamp u:Id=\"_0\"><u:Created>" + times[0] + "Z</u:Created><u:Expires>" + times[1] + "Z</u:Expires></u:Timestamp>"
         + "<o:UsernameToken u:Id=\"uuid-" + java.util.UUID.randomUUID() + "-1\"><o:Username>" + StringUtil.escapeXml(user) + "</o:Username>"
         + "<o:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">"
         + StringUtil.escapeXml(password) + "</o:Password></o:UsernameToken></o:Security></s:Header>"
         + "<s:Body><t:RequestSecurityToken xmlns:t=\"" + trust + "\">"
         + "<wsp:AppliesTo xmlns:wsp=\"" + policy + "\"><a:EndpointReference><a:Address>" + StringUtil.escapeXml(appliesTo) + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
         + "<t:KeyType>" + trust + "/SymmetricKey</t:KeyType>"
         + "<t:RequestType>" + trust + "/Issue</t:RequestType>"
         + "</t:RequestSecurityToken></s:Body></s:Envelope>";
   }

   private static String inner(String xml, String localName) {
      // Matches the element by local name under any prefix, with or without attributes, and
      // captures up to the first closing tag of that name; DOTALL lets the content span lines.
      // Example: inner("<t:BinarySecret Type='x'>abc</t:BinarySecret>", "BinarySecret") gives abc.
      // A self-closing element does not match.
      Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + localName + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?" + localName + ">", Pattern.DOTALL).matcher(xml);
      // Only the first match counts; no match gives an empty string, never null.
      return m.find() ? m.group(1).trim() : "";
   }

   /** Reads the token, secret and key identifier; a fault reply throws with its reason. */
   public void parseResponse(String response, boolean requireToken) throws ConnectorException {
      // The SOAP 1.2 fault reason is read from the first Text element, under any prefix.
      String reason = inner(response, "Text");
      // A reply counts as a fault only when it contains Fault somewhere and also has a non-empty
      // Text; either one alone lets parsing go on.
      if (response.indexOf("Fault") >= 0 && !StringUtil.isNullOrEmpty(reason)) {
         throw CrmFaultFactory.formatTagged("CoreException", "Server reported error: {0}", reason);
      }
      // All three fields are overwritten, so a missing element resets its field to empty instead
      // of keeping an earlier value.
      securityToken = inner(response, "RequestedSecurityToken");
      binarySecret = inner(response, "BinarySecret");
      tokenId = inner(response, "KeyIdentifier");
      // With requireToken false, a reply without a token is accepted and the fields stay empty or
      // partly filled.
      if (requireToken && StringUtil.isNullOrEmpty(securityToken)) {
         throw CrmFaultFactory.formatTagged("CoreException", "The security response could not be parsed");
      }
   }
}
