package ValviTec;

/*
 * Stand-in for an HTTP proxy that asks for Basic proxy credentials: it listens on 127.0.0.1, answers
 * 407 unless Proxy-Authorization carries its user and password, and forwards other requests (plain
 * http, absolute request URI) to their target, returning the target's status, type and body.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BasicAuthProxy
{
   private final HttpServer server;
   private final String expected;
   private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

   public BasicAuthProxy(String user, String password) throws IOException {
      expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", this::handle);
      server.start();
   }

   public int port() {
      return server.getAddress().getPort();
   }

   public void stop() {
      server.stop(0);
   }

   private void handle(HttpExchange ex) throws IOException {
      byte[] body = ex.getRequestBody().readAllBytes();
      byte[] out;
      int status;
      String type;
      if (!expected.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
         ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
         status = 407;
         type = "text/plain";
         out = "Proxy authentication required.".getBytes(StandardCharsets.UTF_8);
      }
      else {
         HttpRequest.Builder forward = HttpRequest.newBuilder(ex.getRequestURI()).method(ex.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(body));
         // Only these four request headers go on to the target, where a real proxy passes on every
         // end-to-end header.
         for (String h : new String[] { "Content-Type", "SOAPAction", "Authorization", "Cookie" }) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (v != null) {
               forward.header(h, v);
            }
         }
         try {
            HttpResponse<byte[]> r = client.send(forward.build(), HttpResponse.BodyHandlers.ofByteArray());
            status = r.statusCode();
            type = r.headers().firstValue("Content-Type").orElse("text/plain");
            out = r.body();
         }
         catch (InterruptedException e) {
            throw new IOException(e);
         }
      }
      // Only status, content type and body come back, so the target's other response headers, such
      // as Set-Cookie or WWW-Authenticate, never reach the client, unlike a real proxy.
      CrmOrganizationServer.respond(ex, status, type, out);
   }
}
