/*
 * Exercises the smaller parts the script engine is built from, each on its own. The tests build a
 * JsonElement tree and compare compact with pretty output, parse a schema fragment through
 * FormatContext.info, collect entity properties with an XmlNodeReader positioned on one node, feed
 * file names from an ad-hoc handler into RsdFileCollector, and build the _input item from a proxy
 * RecordSource.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class ScriptPartsTest {

  static JsonElement element(String name, String value, int type) throws ConnectorException {
    return new JsonElement(name, value, type);
  }

  @Test
  void jsonElementWritesCompactAndPretty() throws Exception {
    // Objects and arrays take a Vector for their children; named children become object members
    // and unnamed ones array values.
    JsonElement root = new JsonElement("root", JsonElement.TYPE_OBJECT, new Vector());
    root.addChild(element("name", "A \"q\"", JsonElement.TYPE_STRING));
    JsonElement list = new JsonElement("list", JsonElement.TYPE_ARRAY, new Vector());
    for (String x : new String[] { "1", "2" }) {
      JsonElement row = new JsonElement("Row", JsonElement.TYPE_OBJECT, new Vector());
      row.addChild(element("x", x, JsonElement.TYPE_NUMBER));
      list.addChild(row);
    }
    root.addChild(list);
    JsonElement values = new JsonElement("vals", JsonElement.TYPE_ARRAY, new Vector());
    values.addChild(element(null, "a\"b", JsonElement.TYPE_STRING));
    values.addChild(element(null, "true", JsonElement.TYPE_BOOLEAN));
    root.addChild(values);

    StringBuilder compact = new StringBuilder();
    root.writeJson("", compact, false);
    assertEquals("{\"name\":\"A \\\"q\\\"\",\"list\":[{\"x\":1},{\"x\":2}],\"vals\":[\"a\\\"b\",true]}", compact.toString());
    StringBuilder pretty = new StringBuilder();
    root.writeJson("", pretty, true);
    // Pretty output must equal compact output once each CRLF with its indentation and the space
    // after a colon are removed.
    assertEquals(compact.toString(), pretty.toString().replaceAll("\r\n *", "").replace("\": ", "\":"));

    // An element built with type 0 refuses children, and type 6 is rejected when the element is
    // built.
    assertThrows(ConnectorException.class, () -> element("", null, 0).addChild(element("x", "1", 1)));
    assertThrows(ConnectorException.class, () -> element("x", null, 6));
  }

  @Test
  void schemaFragmentsDescribeOperationInputs() throws Exception {
    assertEquals("<ns prefix='rsb' name='http://www.vendor.example/ns?RsbOps/v2/' />", ConnectorSchema.namespaceDeclaration("Rsb", "rsb", 2));
    // The firewall input fragment only parses inside an info tag, so it is wrapped in one and read
    // back as declared inputs.
    AttributeMetadata[] inputs = FormatContext.info(ScriptEngineTest.HEAD + "<rsb:info>" + ConnectorSchema.FIREWALL_INPUT + "</rsb:info></rsb:script>");
    assertEquals("firewall_host", inputs[0].get("source"));
    assertEquals("NONE", inputs[inputs.length - 1].get("default"));
  }

  @Test
  void propertyListCollectsNumberedPropertiesAndReturns() throws Exception {
    XmlNodeReader reader = new XmlNodeReader("<Schema><EntityType><Property Name='a'/><Property Name='b'/>"
        + "<Key/><Property Name='c'/></EntityType><EntityType/></Schema>");
    // The reader must be positioned on the entity before PropertyList reads it.
    reader.moveTo("/Schema/EntityType[1]");
    PropertyList list = new PropertyList("account", reader);
    // The Key child is skipped, leaving three properties, each tagged with the entity name.
    assertEquals(3, list.getProperties().size());
    assertEquals("account", ((PropertyNode) list.getProperties().get(2)).getNodeName());
    // After collecting, the reader is left on the same entity node.
    assertEquals("/Schema/EntityType[1]", reader.getCurrentPath());
    reader.moveTo("/Schema/EntityType[2]");
    assertEquals(0, new PropertyList("contact", reader).getProperties().size());
  }

  @Test
  void rsdCollectorMapsTableNamesToTheirFirstSchemaFile() throws Exception {
    RsdFileCollector files = new RsdFileCollector();
    new ExecutorContext().execute(new ResponseHandler() {
      public String describe() { return "<rsb:info/>"; }

      public void execute(ConnectorRequest request) {
        // Names mix extension case, a space, a non-rsd file and a name without an extension.
        for (String name : new String[] { "Sys Tables.rsd", "a.RSD", "a.rsd", "b.txt", "noext" }) {
          request.setOutput("file:name", name);
          request.pushOutput();
        }
      }
    }, null, files);
    // Only .rsd names in either case are kept, keyed by lowercase base name with spaces turned
    // into underscores; the first of a.RSD and a.rsd wins, and the TreeMap fixes the printed
    // order.
    assertEquals("{a=a.RSD, sys_tables=Sys Tables.rsd}", new java.util.TreeMap(files.fileMap).toString());
  }

  @Test
  void inputItemHoldsEveryInputValue() throws Exception {
    // The proxy returns warnings containing a null, three values for "a" and none for anything
    // else.
    RecordSource request = (RecordSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { RecordSource.class },
        (proxy, method, args) -> method.getName().equals("getWarnings") ? new String[] { "a", null, "b" }
            : "a".equals(args[0]) ? new String[] { "x", "y", "z" } : new String[0]);
    FormatContext context = new FormatContext("GET", null);
    FormatItem input = new InputParameterBuilder().build(context, request);
    // Building the item also registers it in the context as _input.
    assertSame(input, context.findItem("_input"));
    assertEquals("x", input.get("a"));
    // "a" gives the first value, while "a#" gives the remaining two; a name with no values gives
    // an empty string.
    assertEquals("[y, z]", input.getValues("a#", false).toString());
    assertEquals("", input.get("b"));
    assertNull(new NullResultHandler().build(context, request));
  }
}
