package ValviTec;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Base64;

/**
 * Posts a SOAP envelope over HTTP with the JDK's HTTP client. The connection properties give the
 * timeout in seconds ("timeout", 0 = none) and, for the basic scheme, the user and password. A
 * SOAP action given with the content type ("...; action=X") is also sent as the SOAPAction header.
 * A reply with an HTTP error status throws, after its body has been kept for getResponseText.
 */
public class SoapHttpClient
{
   private final AttributeMetadata properties;
   private String postData = "";
   private String charset = "utf-8";
   private String contentType = "application/soap+xml";
   private int logMode = 1;
   private byte[] responseBody = null;

   public SoapHttpClient(AttributeMetadata properties) {
      this.properties = properties;
   }

   public void setLogMode(int logMode) {
      this.logMode = logMode;
   }

   public void setPostData(String postData) {
      this.postData = postData;
   }

   public void setCharset(String charset) {
      this.charset = charset;
   }

   public void setContentType(String contentType) {
      this.contentType = contentType;
   }

   public void post(String url) throws Exception {
      responseBody = null;
      HttpClient.Builder builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
      int timeout = StringUtil.toInt(properties.get("timeout"), 60);
      if (timeout > 0) {
         builder.connectTimeout(Duration.ofSeconds(timeout));
      }
      HttpClient client = builder.build();
      String type = contentType;
      if (type.indexOf("charset") < 0) {
         type += "; charset=" + charset;
      }
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
         .header("Content-Type", type)
         .POST(HttpRequest.BodyPublishers.ofString(postData, Charset.forName(charset)));
      int action = contentType.indexOf("action=");
      if (action >= 0) {
         request.header("SOAPAction", contentType.substring(action + 7).replace("\"", "").trim());
      }
      if (timeout > 0) {
         request.timeout(Duration.ofSeconds(timeout));
      }
      String user = properties.get("user");
      String scheme = properties.get("authscheme");
      if (!StringUtil.isNullOrEmpty(user) && (scheme == null || scheme.equalsIgnoreCase("basic"))) {
         String password = properties.get("password");
         String token = user + ":" + (password == null ? "" : password);
         request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(Charset.forName("utf-8"))));
      }
      HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
      responseBody = response.body();
      if (response.statusCode() >= 400) {
         throw new java.io.IOException("HTTP " + response.statusCode() + " returned by " + url);
      }
   }

   public byte[] getResponseBody() {
      return responseBody;
   }

   public String getResponseText() {
      return responseBody == null ? "" : new String(responseBody, Charset.forName(charset));
   }

   public void close() {
      responseBody = null;
   }
}
