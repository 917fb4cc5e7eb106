/*
 * Serves script requests over HTTP through Jetty. service chooses an EDMX writer for $metadata and
 * a SOAP writer otherwise, buffers everything the writer produces, and copies headers and body to
 * the response only at the end. writeRows and writeMetadata both run scripts through
 * FormatContext.run with the connection record that start parses once. services builds the
 * language service that each run reads.
 */
package ValviTec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

/**
 * The HTTP front end. A request for name.rsd (a table) or name.rsb (a procedure) runs that script
 * with the request's method and parameters as inputs and answers its rows as a SOAP envelope
 * (SoapResponseWriter); /$metadata answers the EDMX document of the registry's tables and
 * procedures and of the CRM server's tables (EdmxWriter). A script is the file of that name under the web root, else the
 * registry's. Scripts read the request as the _request item.
 * Run: java ValviTec.ScriptServlet port webroot "url=...;user=...;password=...;organizationname=..."
 */
public class ScriptServlet extends HttpServlet {
  /**
   * Connection properties shared by every request; start fills them from the connection string.
   */
  private final AttributeMetadata connection;

  ScriptServlet(AttributeMetadata connection) {
    this.connection = connection;
  }

  protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    // The wrapper held in ServletHelper.current is replaced for this request and put back in the
    // finally block, even when the request fails.
    ResponseWrapper previous = ServletHelper.current.get();
    ResponseWrapper current = new ResponseWrapper(new ServletRequestAdapter(req, resp, getServletContext()), resp);
    ServletHelper.current.set(current);
    try {
      // The body is buffered so that headers collected in _httpheaders while the script runs can
      // still be set before anything is sent.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      FormatContext context = new FormatContext(req.getMethod(), connection);
      context.responseStream = out;
      ODataWriter writer = OperationNames.getName().equals("$metadata") ? new EdmxWriter() : new SoapResponseWriter();
      try {
        if (writer instanceof EdmxWriter) writeMetadata(context, writer);
        else writeRows(context, writer, current.getRequest());
      } catch (RuntimeException e) {
        // A runtime failure is reported through the writer, wrapped as rsb:error unless it is
        // already a ConnectorException; the 500 status is set only while the response is still
        // uncommitted.
        writer.handleError(context, e instanceof ConnectorException ? (ConnectorException) e : new ConnectorException("rsb:error", String.valueOf(e), e));
        if (!resp.isCommitted()) resp.setStatus(500);
      }
      writer.finish(context);
      // an ended response (an error status, or a server transfer) gets nothing more
      if (!resp.isCommitted()) {
        resp.setContentType("text/xml;charset=utf-8");
        FormatItem headers = context.getItem("_httpheaders");
        // Each name in the _httpheaders item becomes a response header and replaces any header of
        // the same name.
        for (String name : headers.getNames()) resp.setHeader(name, headers.get(name));
        resp.getOutputStream().write(out.toByteArray());
      }
    } finally {
      ServletHelper.current.set(previous);
    }
  }

  /** Runs the requested script with the request's parameters as inputs and writes its rows. */
  private void writeRows(FormatContext context, ODataWriter writer, RecordSource request) throws IOException {
    String file = request.lookupType("path_translated");
    // The script text comes from the translated file when one exists; otherwise the last path
    // segment of the request source is passed on as the script name.
    String script = file != null && new File(file).isFile()
        ? new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8)
        : request.getSource().substring(request.getSource().lastIndexOf('/') + 1);
    FormatItem inputs = new InputParameterBuilder().build(context, request);
    writer.flush(context);
    // A Table input makes services add the query of that table's columns.
    for (AttributeMetadata row : FormatContext.run(script, request.getPath(), inputs, connection, services(inputs.get("Table")))) {
      FormatItem item = new FormatItem("row");
      // Each returned row is copied into a fresh row item before it is written.
      item.copyFrom(row);
      writer.writeEntity(context, item);
    }
  }

  /**
   * The language service the script's operations read: the connection, and for a table (the Table
   * input) the query of all its columns, translated as the driver translates a SELECT.
   */
  private Hashtable<String, Object> services(String table) {
    LanguageService language = new LanguageService();
    language.setMetadata("_connection", connection);
    Hashtable<String, Object> services = new Hashtable<String, Object>();
    services.put("language.service", language);
    if (table != null) {
      // The table name is bracket-quoted with any ] doubled, so x]y becomes SELECT * FROM [x]]y].
      QueryContext2 query = new QueryContext2(SqlParser.parse("SELECT * FROM [" + table.replace("]", "]]") + "]"));
      AttributeMetadata columns = new AttributeMetadata();
      columns.set("TableName", table);
      // The column list comes from running SYS_TABLECOLUMNS.RSD with the services table still
      // being built; at this point its language service has no _query yet.
      query.attributes = Arrays.asList(FormatContext.run("SYS_TABLECOLUMNS.RSD", "GET", columns, connection, services));
      // The same column list is also stored under the lower-cased table name.
      query.tableAttributes.put(table.toLowerCase(), query.attributes);
      // Without a CRMVersion property the translator is given CRM 2011.
      query.properties.setProperty("CRMVersion", StringUtil.valueOrDefault(connection.get("CRMVersion"), "CRM 2011"));
      language.setMetadata("_query", new QuerySection(new CrmFetchXmlTranslator(), query));
    }
    return services;
  }

  /** One item per registry script: a table with its attrs as columns, or a procedure with its inputs and outputs. */
  private void writeMetadata(FormatContext context, ODataWriter writer) {
    String[] scripts = ScriptRegistry.getDefault().getScriptNames();
    Arrays.sort(scripts);
    for (String script : scripts) {
      // The metadata name is the script name before its first dot, lower-cased, so Accounts.RSD
      // gives accounts; a name ending in .RSB, matched case-sensitively, is an action.
      String name = script.substring(0, script.indexOf('.')).toLowerCase();
      boolean action = script.endsWith(".RSB");
      FormatItem item = new FormatItem(name);
      item.set(action ? "odata:action" : "odata:table", name);
      if (action) item.set("odata:type", "action");
      for (AttributeMetadata declared : FormatContext.info(script)) {
        String kind = declared.get("kind");
        // Actions list every non-attr declaration as a parameter whose mode is its kind; tables
        // list only attr declarations as columns, defaulting to false, string and empty.
        if (action && !kind.equals("attr")) {
          item.addEntry("odata:pname", declared.get("name"));
          item.addEntry("odata:prequired", declared.get("required") == null ? "false" : declared.get("required"));
          item.addEntry("odata:pmode", kind);
        } else if (!action && kind.equals("attr")) {
          item.addEntry("odata:cname", declared.get("name"));
          item.addEntry("odata:iskey", declared.get("key") == null ? "false" : declared.get("key"));
          item.addEntry("odata:cdatatype", declared.get("xs:type") == null ? "string" : declared.get("xs:type"));
          item.addEntry("odata:csize", declared.get("columnsize") == null ? "" : declared.get("columnsize"));
        }
      }
      writer.writeEntity(context, item);
    }
    // then the CRM server's tables, with the columns it reports
    for (AttributeMetadata table : FormatContext.run("SYS_TABLES.RSD", "GET", null, connection, services(null))) {
      // Server tables follow the registry scripts, with one SYS_TABLECOLUMNS.RSD run per table.
      FormatItem item = new FormatItem(table.get("entityname"));
      item.set("odata:table", table.get("entityname"));
      AttributeMetadata inputs = new AttributeMetadata();
      inputs.set("TableName", table.get("entityname"));
      for (AttributeMetadata column : FormatContext.run("SYS_TABLECOLUMNS.RSD", "GET", inputs, connection, services(null))) {
        item.addEntry("odata:cname", column.get("ColumnName"));
        // Only a case-insensitive true counts as a key; anything else, including a missing value,
        // writes false.
        item.addEntry("odata:iskey", String.valueOf("true".equalsIgnoreCase(column.get("IsKey"))));
        item.addEntry("odata:cdatatype", StringUtil.valueOrDefault(column.get("SystemDataType"), "string"));
        item.addEntry("odata:csize", StringUtil.valueOrDefault(column.get("ColumnSize"), ""));
      }
      writer.writeEntity(context, item);
    }
  }

  /** Starts the front end on this machine's loopback address (port 0 picks a free port). */
  static Server start(int port, String webRoot, String connectionString) throws Exception {
    AttributeMetadata connection = new AttributeMetadata();
    // Every parsed property is copied as a string into the shared connection record.
    Hashtable properties = ConnectorUtils.parseProperties(connectionString);
    for (Object name : properties.keySet()) connection.set((String) name, (String) properties.get(name));
    // Binding to the loopback address makes the server reachable only from this machine.
    Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    ServletContextHandler handler = new ServletContextHandler();
    handler.setContextPath("/");
    handler.setResourceBase(new File(webRoot).getAbsolutePath());
    // One holder serves all three mappings, so a single servlet instance and its connection handle
    // every request.
    ServletHolder holder = new ServletHolder(new ScriptServlet(connection));
    handler.addServlet(holder, "*.rsd");
    handler.addServlet(holder, "*.rsb");
    handler.addServlet(holder, "/$metadata");
    server.setHandler(handler);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    // The connection string argument is optional and defaults to empty; join blocks until the
    // server stops.
    Server server = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "");
    System.out.println("Listening on " + server.getURI());
    server.join();
  }
}
