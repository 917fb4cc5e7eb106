/*
 * Drives the script engine end to end through FormatContext.run, which takes script text or a
 * registry script name, a method, an input item and a connection profile, and returns the pushed
 * rows as an array. The tests cover conditional tags and per-method sub-scripts, registry scripts
 * and their declared attributes, rsb:call of built-in, registered and server-backed operations,
 * the ordering of rsb:finally, tag validation errors and the expression parser. The helpers record
 * and fails are shared by the tests: record builds an input item from name/value pairs, and fails
 * captures the ConnectorException that a run raises. FormatContext.info returns the attributes a
 * script declares, in declaration order.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class ScriptEngineTest {

  /**
   * Opening tag shared by every inline script here and in ScriptFormatterTest; each script must
   * end with the matching close tag, or parsing fails with FormatException as the last check of
   * finallyRunsLastAndOnlyInsideItsParents shows.
   */
  static final String HEAD = "<rsb:script xmlns:rsb=\"http://www.rssbus.com/ns/rsbscript/2\">";

  /**
   * Arguments are read two at a time as name then value, so callers always pass an even count.
   */
  static AttributeMetadata record(String... pairs) {
    AttributeMetadata r = new AttributeMetadata();
    for (int i = 0; i < pairs.length; i += 2) r.set(pairs[i], pairs[i + 1]);
    return r;
  }

  /**
   * Runs with no connection profile and returns the raised exception so the caller can check its
   * component and message.
   */
  static ConnectorException fails(String script, String method, AttributeMetadata inputs) {
    return assertThrows(ConnectorException.class, () -> FormatContext.run(script, method, inputs, null));
  }

  @Test
  void scriptTextSetsChecksAndPushesForItsMethod() throws Exception {
    String script = HEAD
        + "<rsb:set attr='global.table' value='[_input.Table | tolower()]'/>"
        + "<rsb:check attr='_input.Id'><rsb:set attr='_out.found' value='yes'/>"
        + "<rsb:else><rsb:set attr='_out.found' value='no'/></rsb:else></rsb:check>"
        + "<rsb:null attr='_input.Id'><rsb:set attr='_out.null' value='[global.table]'/></rsb:null>"
        + "<rsb:script method='GET'><rsb:push/></rsb:script>"
        + "<rsb:script method='POST'><rsb:throw code='500' desc='No [_input.Table] posts.'/></rsb:script>"
        + "</rsb:script>";
    // Id is absent from the input, so the check falls to its else branch (found = no) and the null
    // tag runs, copying the lowercased table name "account"; only the GET sub-script pushes,
    // giving one row.
    AttributeMetadata[] rows = FormatContext.run(script, "GET", record("Table", "Account"), null);
    assertEquals(1, rows.length);
    assertEquals("no", rows[0].get("found"));
    assertEquals("account", rows[0].get("null"));
    // No sub-script declares MERGE, so nothing is pushed and the run yields an empty array rather
    // than failing.
    assertEquals(0, FormatContext.run(script, "MERGE", record("Table", "Account"), null).length);

    // The POST sub-script throws; its code becomes the exception's component, and [_input.Table]
    // is expanded inside the description.
    ConnectorException e = fails(script, "POST", record("Table", "Account"));
    assertEquals("500", e.getComponent());
    assertEquals("No Account posts.", e.getMessage());
  }

  @Test
  void registryScriptsRunAndDescribeThemselves() throws Exception {
    // The optionsetinfo registry script refuses GET with a 500 error whose message explains the
    // view.
    ConnectorException e = fails("optionsetinfo.rsd", "GET", new AttributeMetadata());
    assertEquals("500", e.getComponent());
    assertTrue(e.getMessage().startsWith("OptionSetInfo is a special view."));
    // Registry names resolve regardless of case, so SYS_VIEWS.RSD runs and pushes nothing.
    assertEquals(0, FormatContext.run("SYS_VIEWS.RSD", "GET", new AttributeMetadata(), null).length);

    AttributeMetadata[] declared = FormatContext.info("sys_tables.rsd");
    assertEquals("Id", declared[0].get("name"));
    assertEquals("TableName", declared[4].get("name"));
    // the unquoted out=column of sys_tablecolumns reads as a value
    assertEquals(9, FormatContext.info("sys_tablecolumns.rsd").length);
    // The third declared attribute of sys_data is expected to be marked required.
    assertEquals("true", FormatContext.info("sys_data.rsd")[2].get("required"));
    // An unknown script name fails with a message that names it.
    assertTrue(fails("nosuch.rsd", "GET", null).getMessage().contains("nosuch.rsd"));
  }

  @Test
  void callRunsOperationsByNameAndPushesTheirRows() throws Exception {
    // ProfileAttributeLister gets its source default 'set' from its info, and calls
    // rsbListOperations back through the script run
    String script = HEAD
        + "<rsb:call op='ProfileAttributeLister?mask=proxy*' output='p'>"
        + "<rsb:set attr='p.seen' value='[p.name]=[p.value]'/><rsb:push item='p'/></rsb:call>"
        + "<rsb:push op='ProfileAttributeLister?source=missing&amp;mask=firewall_port'/>"
        + "</rsb:script>";
    AttributeMetadata[] rows = FormatContext.run(script, "GET", null, record("proxy_server", "127.0.0.1", "user", "admin"));
    assertEquals("proxy_server=127.0.0.1", rows[0].get("seen"));
    assertTrue(rows[0].toString().contains("UpdateEntityConnector"));
    // With source=missing the mask still yields a firewall_port row with an empty value; the &amp;
    // is needed because the query sits inside an XML attribute.
    assertEquals("firewall_port", rows[rows.length - 1].get("name"));
    assertEquals("", rows[rows.length - 1].get("value"));

    // An unknown operation name fails with a message that names it.
    assertTrue(fails(HEAD + "<rsb:call op='nosuchop'/></rsb:script>", "GET", null).getMessage().contains("nosuchop"));
  }

  @Test
  void operationsCalledByNameReachTheStandInServer() throws Exception {
    CrmOrganizationServer server = new CrmOrganizationServer("testorg");
    // start(0) lets the server choose a free port and returns it, which keeps parallel runs from
    // clashing.
    String url = "http://127.0.0.1:" + server.start(0) + "/testorg";
    try {
      AttributeMetadata input = record("entityset", "account");
      // addEntry adds the property name, type and value that CreateEntityOperation receives
      // through in='_input'.
      input.addEntry("propertyname", "name");
      input.addEntry("propertytype", "string");
      input.addEntry("propertyvalue", "Contoso");
      // created exists only inside the call body, so its id is copied to global.id and then into
      // _input.id before the update changes the value to the second name.
      String script = HEAD
          + "<rsb:call op='CreateEntityOperation' in='_input' output='created'><rsb:set attr='global.id' value='[created.id]'/></rsb:call>"
          + "<rsb:set attr='_input.id' value='[global.id]'/><rsb:set attr='_input.propertyvalue' value='Fabrikam'/>"
          + "<rsb:push op='UpdateEntityConnector' in='_input'/></rsb:script>";
      AttributeMetadata connection = record("url", url, "crmversion", "CRM 2011", "user", "admin", "password", "secret", "organizationname", "testorg");
      AttributeMetadata[] rows = FormatContext.run(script, "MERGE", input, connection);
      assertEquals("true", rows[0].get("success"));
      // The update is checked on the server's stored entity, not only through the reported success
      // flag.
      assertEquals("Fabrikam", server.get("account", server.ids("account").get(0)).get("name"));

      // the registry's table listing and connection test call dynamicscrmadoListTables
      rows = FormatContext.run("sys_tables.rsd", "GET", null, connection);
      assertTrue(rows.length > 1);
      assertEquals("account", rows[0].get("entityname"));
      // the view's rows carry the columns sys_tables declares
      try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:crm:Url=" + url + ";User=admin;Password=secret;OrganizationName=testorg;CRMVersion=CRM2011");
          java.sql.ResultSet r = c.createStatement().executeQuery("SELECT TableName, Type, CatalogName FROM sys_tables")) {
        assertTrue(r.next());
        // The JDBC driver reaches the same sys_tables view, and its first row is expected to carry
        // the entity name, a TABLE type and the organization as catalog.
        assertEquals("account TABLE testorg", r.getString(1) + " " + r.getString(2) + " " + r.getString(3));
      }
      // sys_connect pushes no rows while the server answers, and raises a ConnectorException once
      // it is stopped.
      assertEquals(0, FormatContext.run("sys_connect.rsd", "GET", null, connection).length);
      server.stop();
      assertThrows(ConnectorException.class, () -> FormatContext.run("sys_connect.rsd", "GET", null, connection));
    } finally {
      // The finally block shuts the server down even when an assertion above fails.
      server.stop();
    }
  }

  /** Outputs its inputs as one row, twice when asked. */
  public static class EchoOp implements ResponseHandler {
    /**
     * The unquoted source=mscrm2_user is still read as a value; port falls back to 80 when the
     * profile lacks proxy_port, and output name * passes every output through.
     */
    public String describe() {
      return "<rsb:info desc='Echoes.'><input name=user source=mscrm2_user/><input name=port source='proxy_port' default='80'/>"
          + "<input name='timeout' default='60'/><output name='*'/></rsb:info>";
    }

    public void execute(ConnectorRequest request) throws ConnectorException {
      // times=2 runs two passes; each pass appends the pass index to every input value and pushes
      // one row, so x=2 becomes "20" and then "21".
      for (int i = 0; i < ("2".equals(request.getAttribute("times")) ? 2 : 1); i++) {
        for (String name : request.getRequestData().getNames()) request.setOutput(name, request.getAttribute(name) + i);
        request.pushOutput();
      }
    }
  }

  @Test
  void callFillsInputsFromItemsQueryProfileAndDefaults() throws Exception {
    // Registration goes through a fresh context's registry, and the later run finds the class by
    // the lowercase name echoop.
    new FormatContext("GET", null).getRegistry().registerClass(EchoOp.class, "");
    String script = HEAD + "<rsb:set attr='a.x' value='1'/><rsb:set attr='a.timeout' value='5'/><rsb:set attr='b.x' value='2'/>"
        + "<rsb:call op='echoop?times=2' in='a, b' output='r'><rsb:set attr='r.seen' value='[x]'/><rsb:push/></rsb:call></rsb:script>";
    // b is listed after a, so x comes from b ("2" becomes "20"); timeout 5 comes from item a over
    // the default ("50"); port takes its default 80 ("800"); user comes from the profile ("ann0").
    AttributeMetadata[] rows = FormatContext.run(script, "GET", null, record("mscrm2_user", "ann"));
    assertEquals(2, rows.length);
    assertEquals("20", rows[0].get("x"));
    assertEquals("20", rows[0].get("seen"));
    assertEquals("ann0", rows[0].get("user"));
    assertEquals("800", rows[0].get("port"));
    assertEquals("50", rows[0].get("timeout"));
    assertEquals("21", rows[1].get("seen"));
  }

  @Test
  void finallyRunsLastAndOnlyInsideItsParents() throws Exception {
    // The rsb:finally is written before the set but runs after it, so the pushed item already
    // holds x = 1.
    String script = HEAD + "<rsb:finally><rsb:push item='a'/></rsb:finally><rsb:set attr='a.x' value='1'/></rsb:script>";
    assertEquals("1", FormatContext.run(script, "GET", null, null)[0].get("x"));
    // inside a call it runs once after the call's rows, and after the call fails
    script = HEAD + "<rsb:call op='ProfileAttributeLister?source=missing'><rsb:finally><rsb:push item='a'/></rsb:finally></rsb:call></rsb:script>";
    // Exactly one row is expected in total from the call and its finally push.
    assertEquals(1, FormatContext.run(script, "GET", null, null).length);
    script = HEAD + "<rsb:call op='nosuchop'><rsb:finally><rsb:throw code='501' desc='after'/></rsb:finally></rsb:call></rsb:script>";
    // The unknown operation fails, but the finally block still runs, and its 501 throw is the
    // error the caller sees.
    assertEquals("501", fails(script, "GET", null).getComponent());

    ConnectorException e = fails(HEAD + "<rsb:check attr='a.x'><rsb:finally/></rsb:check></rsb:script>", "GET", null);
    assertEquals("rsb:finally is not allowed as a child of rsb:check.", e.getMessage());
    // An unknown attribute on rsb:null is reported with the tag name as component.
    assertEquals("rsb:null", fails(HEAD + "<rsb:null attr='a' bad='1'/></rsb:script>", "GET", null).getComponent());
    assertEquals("Attribute code must be specified.", fails(HEAD + "<rsb:throw desc='x'/></rsb:script>", "GET", null).getMessage());
    // An unclosed script raises FormatException instead of a ConnectorException.
    assertThrows(FormatException.class, () -> FormatContext.run(HEAD + "<rsb:set attr='a' value='1'>", "GET", null, null));
  }

  @Test
  void calculatorMainPassesEveryCase() {
    // System.out is swapped for a buffer and restored in finally so later tests still print
    // normally.
    PrintStream out = System.out;
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    System.setOut(new PrintStream(text));
    try {
      CalculatorFunction.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // Whitespace is stripped, so only the twelve pass markers matter, not the line breaks between
    // them.
    assertEquals("Passed...".repeat(12), text.toString().replaceAll("\\s", ""));
  }

  @Test
  void expressionsReportSyntaxErrorsAtTheirPosition() throws Exception {
    ExpressionSyntaxException e = assertThrows(ExpressionSyntaxException.class, () -> Expression.parse("1+(2*"));
    // Position 6 is one past the end of the five-character text, where the missing operand was
    // expected.
    assertEquals(6, e.getPosition());
    assertThrows(ExpressionSyntaxException.class, () -> Expression.parse("2 3"));
    // 7%3 is 1, so the comparison is true; 2>3 is false and its negation true, giving "true".
    assertEquals("true", Expression.parse("7%3 == 1 && !(2>3)").evaluate(null));
    // The message repeats the expression and places a caret under the '*' at index 2.
    assertEquals("Invalid expression syntax." + StringUtil.NEWLINE + "1+*" + StringUtil.NEWLINE + "  ^",
        assertThrows(WrappedException.class, () -> new CalculatorFunction().call(new String[0], new String[] { "1+*" })).getMessage());
    // An unclosed bracket in a value surfaces through run as ExpressionSyntaxException, which the
    // ConnectorException capture accepts.
    assertTrue(fails(HEAD + "<rsb:set attr='a.b' value='[x.y'/></rsb:script>", "GET", null) instanceof ExpressionSyntaxException);
  }
}
