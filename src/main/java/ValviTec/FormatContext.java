/*
 * Holds the state of one script run and walks its parsed element tree. The static run loads the
 * script and fills _input (declared defaults included), _connection and _profile. It then makes
 * global and _out, visits the top element's children with _out as the current item, and returns
 * the rows pushed. Items are kept under trimmed lower-case names, so lookups ignore case, and
 * newItem replaces any item of the same name. invokeOperation assembles an operation's inputs from
 * the call, the connection and the profile, runs it, and routes each output row into an item and a
 * callback.
 */
package ValviTec;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * One run of a script: its items by name (_input, _connection, global and the rows of calls), the
 * current item, the request method, the rows it pushes and the text it writes.
 *
 * The entry is run: it runs a script of ScriptRegistry by name (such as "sys_data.rsd"), or a
 * script given as text, with the inputs as the _input item, the connection's properties as the
 * _connection and _profile items, and the method (GET, POST, MERGE or DELETE) choosing the nested
 * rsb:script method="..." blocks; it returns the rows that rsb:push pushed. Operations are called
 * by name through PluginRegistry (OperationInfo holds the names), with the connection's
 * properties. info returns what a script's rsb:info declares.
 */
public class FormatContext {

  /** Where the host keeps its web files and plug-in classes. */
  public static class Settings {
    public String webRoot = ".";
    public String binDir = "";
  }

  /**
   * Shared by every context; built lazily under the class lock in getRegistry.
   */
  private static PluginRegistry registry;

  private final Settings settings = new Settings();
  /**
   * Keys are trimmed, lower-cased names, while each item keeps its name as given; "Global" and
   * "global" share one entry.
   */
  private final Hashtable<String, FormatItem> items = new Hashtable<String, FormatItem>();
  /**
   * The rows pushed, in push order; run returns them as an array.
   */
  private final List<AttributeMetadata> rows = new ArrayList<AttributeMetadata>();
  private final StringBuilder text = new StringBuilder();
  private final AttributeMetadata connection;
  /**
   * run replaces this with the caller's table, and every entry in it is handed to each operation
   * that invokeOperation runs.
   */
  private Hashtable<String, Object> services = new Hashtable<String, Object>();
  private final String method;
  /**
   * run sets this to _out; setDefaultItem swaps it. Unprefixed references in lookup and assign go
   * to this item, so it must be set before either is used.
   */
  private FormatItem current;
  private boolean throwing;
  private String sourceName;
  /** Where a front-end writer sends the answer to the request. */
  public OutputStream responseStream;

  FormatContext(String method, AttributeMetadata connection) {
    this.method = method;
    this.connection = connection;
    // When the classes load from a directory, that directory becomes binDir; from a jar, binDir
    // stays empty.
    File classes = new File(FormatContext.class.getProtectionDomain().getCodeSource().getLocation().getPath());
    if (classes.isDirectory()) settings.binDir = classes.getPath();
  }

  /**
   * Runs a script: a ScriptRegistry name, or script text (starting with '<'). Returns the rows
   * pushed. An error of the script or of an operation it calls is thrown as it is.
   */
  public static AttributeMetadata[] run(String script, String method, AttributeMetadata inputs, AttributeMetadata connection) throws ConnectorException {
    return run(script, method, inputs, connection, new Hashtable<String, Object>());
  }

  /** Runs a script whose operations are offered the host's services by name (language.service, ...). */
  public static AttributeMetadata[] run(String script, String method, AttributeMetadata inputs, AttributeMetadata connection, Hashtable<String, Object> services) throws ConnectorException {
    FormatContext context = new FormatContext(method, connection);
    context.services = services;
    // The script is loaded before any item is made, so a missing script fails before any state is
    // built.
    SourceLocation top = load(script);
    FormatItem input = context.copyInto("_input", inputs);
    // inputs the script declares with a default take it when not given
    for (AttributeMetadata declared : info(top)) {
      String name = declared.get("name");
      if ("input".equals(declared.get("kind")) && name != null && declared.get("default") != null && input.get(name) == null)
        input.set(name, declared.get("default"));
    }
    context.copyInto("_connection", connection);
    // _profile is a second copy of the connection's properties; invokeOperation reads declared
    // input sources from it.
    context.copyInto("_profile", connection);
    // The request item is added only when a servlet request is current.
    if (ServletHelper.getCurrent() != null) context.items.put(RequestVariables.REQUEST_NAME, new RequestVariables());
    // Makes an empty global item up front if none exists.
    context.getItem("global");
    // _out starts as the current item, so unprefixed references during the run read and write
    // _out.
    context.current = context.getItem("_out");
    // Rows pushed during the visit accumulate in rows; the rsb:finally children run even if the
    // visit throws.
    context.visitChildren(top);
    return context.rows.toArray(new AttributeMetadata[0]);
  }

  /**
   * What a script's rsb:info declares: one record per attr, input and output element, holding
   * its attributes (name, desc, xs:type, key, required, default, ...) and "kind" (attr, input or
   * output).
   */
  public static AttributeMetadata[] info(String script) throws ConnectorException {
    return info(load(script));
  }

  /**
   * Only top-level children with an Info visitor are read; declarations nested deeper are not
   * collected.
   */
  private static AttributeMetadata[] info(SourceLocation top) {
    List<AttributeMetadata> declared = new ArrayList<AttributeMetadata>();
    for (int i = 0; i < top.getChildren().size(); i++) {
      SourceLocation child = (SourceLocation) top.getChildren().elementAt(i);
      if (child.visitor instanceof ScriptTag.Info) declared.addAll(ScriptTag.declarations(child));
    }
    return declared.toArray(new AttributeMetadata[0]);
  }

  private static SourceLocation load(String script) throws ConnectorException {
    String name = "script";
    // Text whose first non-blank character is '<' is the script itself, named "script"; anything
    // else is a registry name such as "sys_data.rsd".
    if (!script.trim().startsWith("<")) {
      name = script;
      script = ScriptRegistry.getDefault().getScript(name);
      if (script == null) throw new FormatException("rsb:script", "The script " + name + " does not exist.", null);
    }
    SourceLocation top = SourceLocation.parse(script, name);
    // The prefix given to build is the top element's prefix with its colon, for example "rsb:" for
    // rsb:script; with no colon, indexOf gives -1 and the prefix is empty.
    ScriptTag.build(top, top.getQualifiedName().substring(0, top.getQualifiedName().indexOf(':') + 1));
    return top;
  }

  private FormatItem copyInto(String itemName, AttributeMetadata values) {
    FormatItem item = newItem(itemName);
    if (values != null) item.copyFrom(values);
    return item;
  }

  // ---- items

  /** The item of this name, made empty when there is none yet. */
  public FormatItem getItem(String name) {
    FormatItem item = findItem(name);
    return item != null ? item : newItem(name);
  }

  /** The item with the settings of the service a front-end writer answers for (odata:container). */
  public FormatItem getMetadata() {
    return getItem("_metadata");
  }

  /** The item of this name, or null. */
  public FormatItem findItem(String name) {
    return items.get(name.trim().toLowerCase());
  }

  /** A new empty item under this name, replacing any item of that name. */
  public FormatItem newItem(String name) {
    FormatItem item = new FormatItem(name.trim());
    items.put(name.trim().toLowerCase(), item);
    return item;
  }

  /** The current item: the row of the call being run, else _out. */
  public FormatItem getDefaultItem() {
    return current;
  }

  FormatItem setDefaultItem(FormatItem item) {
    FormatItem previous = current;
    current = item;
    return previous;
  }

  /** The value named by item.attr, or by attr of the current item; null when either is not set. */
  String lookup(String ref) {
    ref = ref.trim();
    // A quoted reference of two or more characters is a literal: 'abc' gives abc without reading
    // any item.
    if (ref.length() >= 2 && (ref.charAt(0) == '\'' || ref.charAt(0) == '"')) return Expression.unquote(ref);
    // Only the first dot splits the reference, so "a.b.c" reads attribute "b.c" of item a; with no
    // dot, the current item is read.
    int dot = ref.indexOf('.');
    if (dot < 0) return current.get(ref);
    FormatItem item = findItem(ref.substring(0, dot));
    return item == null ? null : item.get(ref.substring(dot + 1));
  }

  /** Sets item.attr, or attr of the current item. */
  void assign(String ref, String value) {
    int dot = ref.indexOf('.');
    // Unlike lookup, assign creates a missing item, so assigning x.y when no x exists makes item
    // x.
    if (dot < 0) current.set(ref.trim(), value);
    else getItem(ref.substring(0, dot)).set(ref.substring(dot + 1).trim(), value);
  }

  void push(AttributeMetadata row) {
    // Stores a fresh record filled from the row, not the caller's row object.
    AttributeMetadata copy = new AttributeMetadata();
    copy.copyFrom(row);
    rows.add(copy);
  }

  String getMethod() { return method; }

  AttributeMetadata getConnection() { return connection; }

  // ---- host

  public Settings getSettings() { return settings; }

  /** The operations and formatters of this program, found on first use. */
  PluginRegistry getRegistry() {
    synchronized (FormatContext.class) {
      if (registry == null) {
        PluginRegistry found = new PluginRegistry();
        found.loadExtensionsOrScan(this, true);
        // run from a jar, the program's own classes are in that jar
        File code = new File(FormatContext.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        if (code.isFile()) found.scanJar(code);
        // The registry is published only after it is filled, and other contexts wait on the same
        // lock, so none sees a half-built registry.
        registry = found;
      }
      return registry;
    }
  }

  /** Starts normal output again, as a finally block does after a throw. */
  public void begin() { throwing = false; }

  /** Marks that the script is throwing an error. */
  public void beginThrow() { throwing = true; }

  public void setSourceName(String name) { sourceName = name; }

  public void writeText(String s) { if (s != null) text.append(s); }

  // ---- running

  /**
   * Runs the operation named op (which may end in ?input=value&amp;...) with the params, the
   * connection's properties for inputs not in params, and for each declared input still not
   * given the _profile setting named by its source, else its default. Each row it outputs is
   * copied into the item named output (when not null), then handed to callback.
   */
  public void invokeOperation(String op, AttributeMetadata params, final ExecutableProcedure callback, final String output) throws ConnectorException {
    if (params == null) params = new AttributeMetadata();
    // Query pairs override params of the same name; a pair with no '=' or with '=' first is
    // ignored. For example, "getRows?top=5&x" sets top to 5, drops x, and leaves the operation
    // name getRows.
    if (op.indexOf('?') >= 0) {
      for (String pair : op.substring(op.indexOf('?') + 1).split("&")) {
        int eq = pair.indexOf('=');
        if (eq > 0) params.set(pair.substring(0, eq), pair.substring(eq + 1));
      }
      op = op.substring(0, op.indexOf('?'));
    }
    // Operations are looked up by lower-cased name, so the case of op does not matter.
    OperationInfo info = getRegistry().getOperation(op.toLowerCase());
    if (info == null) throw new FormatException("rsb:call", "The operation " + op + " does not exist.", null);
    ResponseHandler operation = (ResponseHandler) info.newInstance();
    // the connection's properties stand as inputs not given; an input still not given takes the
    // profile setting it names as its source, else its default
    for (String name : connection == null ? new String[0] : connection.getNames()) {
      if (params.get(name) == null) params.set(name, connection.get(name));
    }
    FormatItem profile = getItem("_profile");
    // The operation's describe text is parsed as a script to read the inputs it declares.
    for (AttributeMetadata declared : ScriptTag.declarations(SourceLocation.parse(operation.describe(), op))) {
      String input = declared.get("name");
      if (!"input".equals(declared.get("kind")) || input == null || params.get(input) != null) continue;
      if (declared.get("source") != null && profile.get(declared.get("source")) != null) params.set(input, profile.get(declared.get("source")));
      else if (declared.get("default") != null) params.set(input, declared.get("default"));
    }
    ExecutorContext request = new ExecutorContext(params);
    if (connection != null) request.connectionProperties = connection;
    for (String name : services.keySet()) request.setService(name, services.get(name));
    request.formatContext = this;
    // The wrapper copies each row into a new item named output, which replaces the previous row's
    // item, before passing the row on; callback must not be null.
    request.rowCallback = new ExecutableProcedure() {
      public void storeSecurityData(AttributeMetadata row) throws ConnectorException {
        if (output != null) newItem(output).copyFrom(row);
        callback.storeSecurityData(row);
      }
    };
    operation.execute(request);
    request.pushOutput();
  }

  /** Runs the children of an element in order; its rsb:finally children run last, even after an error. */
  void visitChildren(SourceLocation element) throws ConnectorException {
    try {
      // Normal children run first. The finally pass runs whether that pass completes or throws,
      // and an exception from the finally pass replaces the earlier one.
      visitChildren(element, false);
    } finally {
      visitChildren(element, true);
    }
  }

  /** Runs the rsb:finally children of an element (finals set), or its other children. */
  void visitChildren(SourceLocation element, boolean finals) throws ConnectorException {
    for (int i = 0; i < element.getChildren().size(); i++) {
      SourceLocation child = (SourceLocation) element.getChildren().elementAt(i);
      // The instanceof test binds tighter than ==, so its result is compared with finals; children
      // without a visitor and ScriptTag.Else children are skipped in both passes.
      if (child.visitor != null && child.visitor instanceof FinallyStep == finals && !(child.visitor instanceof ScriptTag.Else))
        ((Visitor) child.visitor).visit(this);
    }
  }
}
