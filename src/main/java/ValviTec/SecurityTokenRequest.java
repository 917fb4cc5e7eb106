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
   public String securityToken = "";
   public String binarySecret = "";
   public String tokenId = "";
   private final AttributeMetadata properties;
   private String url = "";
   private String result = "";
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
      result = "";
      faultReason = "";
      int timeout = StringUtil.toInt(properties.get("timeout"), 60);
      HttpClient.Builder builder = HttpClient.newBuilder();
      if (timeout > 0) {
         builder.connectTimeout(Duration.ofSeconds(timeout));
      }
      HttpResponse<String> response = builder.build().send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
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
      result = "";
   }

   private static String inner(String xml, String localName) {
      Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + localName + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?" + localName + ">", Pattern.DOTALL).matcher(xml);
      return m.find() ? m.group(1).trim() : "";
   }

   /** Reads the token, secret and key identifier; a fault reply throws with its reason. */
   public void parseResponse(String response, boolean requireToken) throws ConnectorException {
      String reason = inner(response, "Text");
      if (response.indexOf("Fault") >= 0 && !StringUtil.isNullOrEmpty(reason)) {
         throw CrmFaultFactory.formatTagged("CoreException", "Server reported error: {0}", reason);
      }
      securityToken = inner(response, "RequestedSecurityToken");
      binarySecret = inner(response, "BinarySecret");
      tokenId = inner(response, "KeyIdentifier");
      if (requireToken && StringUtil.isNullOrEmpty(securityToken)) {
         throw CrmFaultFactory.formatTagged("CoreException", "The security response could not be parsed");
      }
   }
}
