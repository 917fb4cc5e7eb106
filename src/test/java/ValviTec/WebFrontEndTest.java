/*
 * Runs the HTTP front end from ScriptServlet on a loopback port, backed by a CrmOrganizationServer
 * holding one account, and checks it over real HTTP. start() writes two scripts into a temporary
 * root. echo.rsd returns details of the request as one item, and forward.rsd sets a _request
 * attribute named by its name input. The servers and scripts are shared by all tests and stopped
 * once at the end. The table test relies on the single Contoso account inserted here.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HTTP front end as started from ScriptServlet, over loopback, with the stand-in CRM server behind it. */
class WebFrontEndTest {
  static final String HEAD = "<rsb:script xmlns:rsb=\"urn:script\">";
  static CrmOrganizationServer crm;
  static Server web;
  static String base;

  @BeforeAll
  static void start(@TempDir Path root) throws Exception {
    crm = new CrmOrganizationServer("testorg");
    String url = "http://127.0.0.1:" + crm.start(0) + "/testorg";
    Map<String, CrmOrganizationServer.Val> account = new LinkedHashMap<String, CrmOrganizationServer.Val>();
    account.put("name", CrmOrganizationServer.Val.of("string", "Contoso"));
    crm.insert("account", account);
    // echo returns q from the query string, input and again from the first and second values of
    // _input.q, the method, the auth flag and the body. Its dc:title attribute tests how an
    // undeclared prefix is handled.
    Files.writeString(root.resolve("echo.rsd"), HEAD
        + "<rsb:set attr='out.q' value='[_request.qstring:q]'/><rsb:set attr='out.input' value='[_input.q]'/><rsb:set attr='out.again' value='[_input.q#]'/>"
        + "<rsb:set attr='out.method' value='[_request.server:request_method]'/><rsb:set attr='out.auth' value='[_request.auth:isauthenticated]'/>"
        + "<rsb:set attr='out.body' value='[_request.body]'/><rsb:set attr='out.dc:title' value='t'/><rsb:push item='out'/></rsb:script>");
    // Sets _request.<name> to /echo.rsd, so name=transfer forwards the request to echo and any
    // other name is refused.
    Files.writeString(root.resolve("forward.rsd"), HEAD + "<rsb:set attr='_request.[_input.name]' value='/echo.rsd'/></rsb:script>");
    // Port 0 picks a free port. The connection string points every script at the local CRM server
    // as CRM 2011.
    web = ScriptServlet.start(0, root.toString(), "url=" + url + ";user=admin;password=secret;organizationname=testorg;crmversion=CRM 2011");
    // Reads the port actually bound from the first connector.
    base = "http://127.0.0.1:" + ((ServerConnector) web.getConnectors()[0]).getLocalPort();
  }

  @AfterAll
  static void stop() throws Exception {
    web.stop();
    crm.stop();
  }

  static HttpResponse<String> send(String path, String body) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
    // With a body the request is a POST of UTF-8 text; with null it stays a GET.
    if (body != null) request.header("Content-Type", "text/plain;charset=utf-8").POST(HttpRequest.BodyPublishers.ofString(body));
    return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
  }

  @Test
  void tableRowsFromTheCrmServerComeAsSoapEnvelope() throws Exception {
    HttpResponse<String> response = send("/sys_data.rsd?Table=account", null);
    assertEquals(200, response.statusCode());
    assertTrue(response.headers().firstValue("Content-Type").get().startsWith("text/xml"));
    assertTrue(response.body().contains("<soap:Body><sys_dataResponse xmlns="), response.body());
    assertTrue(response.body().contains("<Name>name</Name><Value>Contoso</Value>"), response.body());
  }

  @Test
  void unknownTableGetsTheSoapFault() throws Exception {
    HttpResponse<String> response = send("/sys_data.rsd?Table=nosuch", null);
    assertEquals(500, response.statusCode());
    // The failure comes back as a SOAP fault with status 500, and the entity name is XML-escaped
    // inside faultstring.
    assertTrue(response.body().contains("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Server reported error: The entity with a name = &apos;nosuch&apos; was not found"), response.body());
    assertFalse(response.body().contains("sys_dataResponse"));
  }

  @Test
  void metadataDescribesTablesAndProcedures() throws Exception {
    HttpResponse<String> response = send("/$metadata", null);
    assertEquals(200, response.statusCode(), response.body());
    assertEquals("application/xml;charset=utf-8", response.headers().firstValue("Content-Type").get().replace(" ", ""));
    String edmx = response.body();
    // Fails the test if the EDMX is not well-formed XML.
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(edmx.getBytes(StandardCharsets.UTF_8)));
    // names are qualified with the schema, Internal<container>Schema
    String schema = edmx.replaceAll("(?s).*<Schema Namespace=\"(\\w+)\".*", "$1");
    assertTrue(edmx.contains("<EntitySet Name=\"sys_tables\" EntityType=\"" + schema + ".sys_tables\" />"));
    assertTrue(edmx.contains("<PropertyRef Name=\"Id\" />\r\n        </Key>\r\n\t<Property Name=\"Id\" Type=\"Edm.String\" Nullable=\"false\""));
    assertTrue(edmx.contains("<Property Name=\"IsKey\" Type=\"Edm.Boolean\" Nullable=\"true\"/>"));
    assertTrue(edmx.contains("<FunctionImport Name=\"assign\" ReturnType=\"Collection(" + schema + ".assignOutput)\">"));
    assertTrue(edmx.contains("<Parameter Name=\"AssigneeType\" Type=\"Edm.String\" Mode=\"In\" Nullable=\"false\" />"));
    assertTrue(edmx.contains("<ComplexType Name=\"assignOutput\"><Property Name=\"Success\" Type=\"Edm.String\"/></ComplexType>"));
    // the CRM server's tables with their columns
    assertTrue(edmx.contains("<EntitySet Name=\"account\" EntityType=\"" + schema + ".account\" />"));
    assertTrue(edmx.contains("<Property Name=\"name\" Type=\"Edm.String\""), edmx);
    // a table that declares no columns gets no entity set
    assertFalse(edmx.contains("sys_connect"));
  }

  @Test
  void scriptsReadTheRequest() throws Exception {
    // Q is sent twice in upper case. The body mixes non-ASCII characters with markup to check
    // decoding and escaping.
    HttpResponse<String> response = send("/echo.rsd?Q=hi&Q=again", "a\u00e9\u20ac<b>");
    assertTrue(response.body().contains("<echoResponse"), response.body());
    // qstring: finds Q whatever its case; the parameters are the script's inputs, a repeated one as q#
    assertTrue(response.body().contains("<Name>q</Name><Value>hi</Value>"));
    assertTrue(response.body().contains("<Name>input</Name><Value>hi</Value></Attr><Attr><Name>again</Name><Value>again</Value>"));
    assertTrue(response.body().contains("<Name>method</Name><Value>POST</Value>"));
    assertTrue(response.body().contains("<Name>auth</Name><Value>false</Value>"));
    assertTrue(response.body().contains("<Name>body</Name><Value>a\u00e9\u20ac&lt;b&gt;</Value>"));
    // a prefix the item declares no namespace for gets the RSS 2.0 one
    assertTrue(response.body().contains("<Name xmlns:dc='http://backend.userland.com/rss2'>dc:title</Name><Value>t</Value>"));
  }

  @Test
  void settingTransferForwardsAndOtherNamesFail() throws Exception {
    // name=transfer forwards to echo.rsd, which sees the original query, so q is "there".
    HttpResponse<String> response = send("/forward.rsd?name=transfer&q=there", null);
    assertEquals(200, response.statusCode());
    assertTrue(response.body().contains("<echoResponse"), response.body());
    assertTrue(response.body().contains("<Name>q</Name><Value>there</Value>"));
    // Any other _request name, such as form:other, fails with 500 and the refusal message.
    response = send("/forward.rsd?name=form:other", null);
    assertEquals(500, response.statusCode());
    assertTrue(response.body().contains("You cannot set this attribute of the http request."), response.body());
  }

  @Test
  void aLongBodyKeepsCharactersAcrossReads() throws Exception {
    // 70000 euro signs take three UTF-8 bytes each. The body must come back unchanged, so no
    // character may be split or lost however the body is read.
    String body = "\u20ac".repeat(70000);
    HttpResponse<String> response = send("/echo.rsd", body);
    assertTrue(response.body().contains("<Name>body</Name><Value>" + body + "</Value>"));
  }
}
