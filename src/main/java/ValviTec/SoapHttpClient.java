/*
 * post rewrites a sign-in URL if configured, builds a client and request from the connection
 * properties, and sends once. It then lets answerChallenges resend with NTLM, Negotiate or Digest
 * credentials, and stores the final body before checking the status. The request builder is shared
 * with answerChallenges, so each resend keeps the body and headers of the first request.
 * responseBody is the only state kept between calls; each post clears it at the start, and close
 * clears it too.
 */
package ValviTec;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts a SOAP envelope over HTTP with the JDK's HTTP client. The connection properties give the
 * timeout in seconds ("timeout", 0 = none) and, for the basic scheme, the user and password. A
 * SOAP action given with the content type ("...; action=X") is also sent as the SOAPAction header.
 * A reply with an HTTP error status throws, after its body has been kept for getResponseText.
 * A 401 challenge is answered with NTLM or Negotiate when the auth scheme names it, and with
 * Digest whatever the scheme; cookies set during the exchange are sent back. With proxy_server
 * set the request goes through that proxy, with Basic proxy credentials when proxy_user is set.
 * With loginhost set ("host:port"), requests to the sign-in hosts the code names (login.live.com,
 * login.microsoftonline.com, and the online hosts *.crm*.dynamics.com) go to that host over http instead.
 */
public class SoapHttpClient
{
   private final AttributeMetadata properties;
   private String postData = "";
   /**
    * Used both to encode the request body and to decode the reply in getResponseText.
    */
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
      // Cleared first, so a failure before any reply leaves getResponseBody null rather than an
      // earlier reply.
      responseBody = null;
      url = signInUrl(url);
      HttpClient.Builder builder = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1);
      int timeout = StringUtil.toInt(properties.get("timeout"), 60);
      // Zero or a negative value sets neither a connect nor a request timeout.
      if (timeout > 0) {
         builder.connectTimeout(Duration.ofSeconds(timeout));
      }
      HttpBasicAuthConfig proxy = null;
      if (!StringUtil.isNullOrEmpty(properties.get("proxy_server"))) {
         // 80 is passed as the proxy_port default.
         proxy = new HttpBasicAuthConfig(properties.get("proxy_server"), StringUtil.toInt(properties.get("proxy_port"), 80),
            properties.get("proxy_user"), properties.get("proxy_password"));
         builder.proxy(ProxySelector.of(new InetSocketAddress(proxy.getHost(), proxy.getPort())));
      }
      HttpClient client = builder.build();
      String type = contentType;
      // A charset already present in the content type is kept; otherwise one is appended, for
      // example application/soap+xml; charset=utf-8.
      if (type.indexOf("charset") < 0) {
         type += "; charset=" + charset;
      }
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
         .header("Content-Type", type)
         .POST(HttpRequest.BodyPublishers.ofString(postData, Charset.forName(charset)));
      // Everything after action= is taken with quotes removed, so action="urn:x" sends SOAPAction
      // urn:x.
      int action = contentType.indexOf("action=");
      if (action >= 0) {
         request.header("SOAPAction", contentType.substring(action + 7).replace("\"", "").trim());
      }
      if (timeout > 0) {
         request.timeout(Duration.ofSeconds(timeout));
      }
      String user = properties.get("user");
      String scheme = properties.get("authscheme");
      // Basic credentials go on the first request only when a user is set and the scheme is absent
      // or basic; with any other scheme, no Authorization header is sent until a challenge
      // arrives.
      if (!StringUtil.isNullOrEmpty(user) && (scheme == null || scheme.equalsIgnoreCase("basic"))) {
         String password = properties.get("password");
         String token = user + ":" + (password == null ? "" : password);
         request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(Charset.forName("utf-8"))));
      }
      if (proxy != null && proxy.getAuthHeader().length() > 0) {
         request.header("Proxy-Authorization", proxy.getAuthHeader());
      }
      // The body is read as bytes so the charset can be applied later.
      HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
      response = answerChallenges(client, request, response, URI.create(url));
      // Stored before the status check, so getResponseText can still show an error reply after the
      // throw.
      responseBody = response.body();
      if (response.statusCode() >= 400) {
         throw new java.io.IOException("HTTP " + response.statusCode() + " returned by " + url);
      }
   }

   private String signInUrl(String url) {
      String loginHost = properties.get("loginhost");
      URI uri = URI.create(url);
      // String.valueOf turns a missing host into the text null, which matches no sign-in host, so
      // such URLs are returned unchanged.
      String host = String.valueOf(uri.getHost()).toLowerCase();
      if (StringUtil.isNullOrEmpty(loginHost) || !(host.equals("login.live.com") || host.equals("login.microsoftonline.com")
            || host.matches("[\\w-]+\\.crm\\d*\\.dynamics\\.com"))) {
         return url;
      }
      // Only the scheme and authority change; the raw path and query are kept, and any fragment is
      // dropped.
      return "http://" + loginHost + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
   }

   /**
    * Up to two more rounds: NTLM sends its negotiate and then its authenticate message, Digest
    * answers once.
    */
   private HttpResponse<byte[]> answerChallenges(HttpClient client, HttpRequest.Builder request, HttpResponse<byte[]> response, URI uri) throws Exception {
      String user = properties.get("user");
      String password = StringUtil.orEmpty(properties.get("password"), "");
      String scheme = StringUtil.orEmpty(properties.get("authscheme"), "");
      NtlmAuthenticator ntlm = null;
      DigestAuthenticator digest = null;
      Map<String, Cookie2> cookies = new LinkedHashMap<String, Cookie2>();
      // Runs at most twice, and only while the reply is 401 and a user is set; any other status
      // returns at once.
      for (int round = 0; round < 2 && response.statusCode() == 401 && !StringUtil.isNullOrEmpty(user); round++) {
         // Cookies from every challenge reply accumulate by name, and a later value replaces an
         // earlier one.
         for (String setCookie : response.headers().allValues("Set-Cookie")) {
            Cookie2 cookie = Cookie2.parse(setCookie);
            if (cookie != null) {
               cookies.put(cookie.getName(), cookie);
            }
         }
         String challenge = null;
         for (String offered : response.headers().allValues("WWW-Authenticate")) {
            String mechanism = offered.trim().split(" ")[0];
            // Because && binds tighter than ||, Digest is accepted only while no Digest answer has
            // been sent, and NTLM or Negotiate only when the configured scheme names that
            // mechanism; the first acceptable header wins.
            if (mechanism.equalsIgnoreCase("Digest") && digest == null
                  || (mechanism.equalsIgnoreCase("NTLM") || mechanism.equalsIgnoreCase("Negotiate")) && mechanism.equalsIgnoreCase(scheme)) {
               challenge = offered.trim();
               break;
            }
         }
         // With no usable offer the loop ends and the 401 is returned as it is.
         if (challenge == null) {
            break;
         }
         int space = challenge.indexOf(' ');
         String mechanism = space < 0 ? challenge : challenge.substring(0, space);
         String data = space < 0 ? "" : challenge.substring(space + 1).trim();
         if (mechanism.equalsIgnoreCase("Digest")) {
            digest = new DigestAuthenticator();
            digest.setCredentials(user, password);
            // Digest is given the raw path and query as the request URI, and the body bytes in the
            // same charset as the request.
            digest.setRequest("POST", uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()), postData.getBytes(Charset.forName(charset)));
            digest.parseChallenge(data);
            request.setHeader("Authorization", digest.getAuthorizationHeader());
         }
         else {
            // Created once and kept across rounds, so the second challenge is answered by the same
            // instance as the first.
            if (ntlm == null) {
               ntlm = new NtlmAuthenticator(false, true, true);
            }
            // An NTLM header with no data decodes to an empty array; the domain is passed empty.
            byte[] token = ntlm.authenticate(mechanism, user, "", password, uri.getHost(), Base64.getDecoder().decode(data), null);
            // An empty token ends the exchange with the current reply.
            if (token.length == 0) {
               break;
            }
            request.setHeader("Authorization", mechanism + " " + Base64.getEncoder().encodeToString(token));
         }
         if (!cookies.isEmpty()) {
            // The pairs are joined with a semicolon and a space, in the order each name was first
            // set.
            request.setHeader("Cookie", String.join("; ", cookies.values().stream().map(Cookie2::toString).toArray(String[]::new)));
         }
         response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
      }
      return response;
   }

   public byte[] getResponseBody() {
      return responseBody;
   }

   public String getResponseText() {
      // Decoded with the current charset, which setCharset may have changed since the post.
      return responseBody == null ? "" : new String(responseBody, Charset.forName(charset));
   }

   public void close() {
      responseBody = null;
   }
}
