/*
 * Turns a parsed script's elements into runnable tag objects and runs them. build walks the
 * element tree once and sets each prefixed element's visitor. From then on, running a location
 * calls its visitor, and container tags pass control on through FormatContext.visitChildren.
 * ScriptTag is the value test shared by rsb:check and, through nullLiteral, rsb:null. Call links a
 * script to operations and runs its body once per row.
 */
package ValviTec;

import java.util.ArrayList;
import java.util.List;

/**
 * A tag testing a value: the attribute attr (of item, when given, else item.attr as written) or,
 * with item alone, the item itself. With no nullLiteral (rsb:check) its children run when the
 * value is set and not empty; with a nullLiteral (rsb:null) they run when the value is absent,
 * empty or that literal. Otherwise its rsb:else children run.
 *
 * The nested classes are the other tags of the script language, and build gives every element
 * of a script the tag object that runs it.
 */
class ScriptTag implements Visitor {
  /**
   * The element whose children run; the test also scans these children for rsb:else.
   */
  SourceLocation location;
  String defaultValue;
  /**
   * attribute and item hold unevaluated expressions, evaluated against the context on every visit.
   */
  Expression attribute;
  String action;
  Expression item;
  /**
   * Null for rsb:check; for rsb:null it inverts the test and is itself treated as empty.
   */
  String nullLiteral;

  public void visit(FormatContext context) throws ConnectorException {
    String value;
    if (attribute != null) {
      String ref = attribute.evaluate(context);
      // With an item the looked-up name is item.attr, such as row.id; without one, attr is looked
      // up as written.
      value = context.lookup(item != null ? item.evaluate(context) + "." + ref : ref);
    } else {
      // With item alone only existence counts: an existing item stands in as the non-empty value
      // *.
      value = context.findItem(item.evaluate(context)) != null ? "*" : null;
    }
    // equals(null) is false, so for rsb:check this last check adds nothing.
    boolean empty = value == null || value.length() == 0 || value.equals(nullLiteral);
    // Children run for a non-empty value when there is no nullLiteral, or for an empty one when
    // there is; rsb:null with literal NULL and value NULL runs them.
    if (empty == (nullLiteral != null)) {
      context.visitChildren(location);
      return;
    }
    // Otherwise only the bodies of direct rsb:else children run; since Else.visit does nothing,
    // those bodies are skipped in the main branch.
    for (int i = 0; i < location.getChildren().size(); i++) {
      SourceLocation child = (SourceLocation) location.getChildren().elementAt(i);
      if (child.visitor instanceof Else) context.visitChildren(child);
    }
  }

  /** Gives each element of the script in the prefix (such as "rsb:") the tag object that runs it. */
  static void build(SourceLocation element, String prefix) throws FormatException {
    String tag = element.getQualifiedName();
    if (tag.startsWith(prefix)) {
      String local = tag.substring(prefix.length());
      // Each prefixed element gets its visitor here. rsb:info returns at once, so its declaration
      // children get no tag objects and are never rejected as unknown; any other unlisted name
      // throws.
      if (local.equals("script")) element.visitor = new Script(element);
      else if (local.equals("info")) { element.visitor = new Info(); return; }
      else if (local.equals("set")) element.visitor = new Set(element);
      else if (local.equals("check")) element.visitor = new Check(element);
      else if (local.equals("else")) element.visitor = new Else();
      else if (local.equals("call") || local.equals("push")) element.visitor = new Call(element, local.equals("push"));
      else if (local.equals("throw")) element.visitor = new ThrowActionHandler(element);
      else if (local.equals("finally")) element.visitor = new FinallyStep(element);
      else if (local.equals("null")) element.visitor = new RsbNullTag(element);
      else throw new FormatException(tag, "Unknown tag " + tag + ".", element);
    }
    // Elements outside the prefix get no visitor, but the walk still descends into their children.
    for (int i = 0; i < element.getChildren().size(); i++)
      build((SourceLocation) element.getChildren().elementAt(i), prefix);
  }

  /** The attr, input and output elements of an rsb:info element, as records with their kind. */
  static List<AttributeMetadata> declarations(SourceLocation info) {
    // Every XML attribute of a declaration is copied under its own name next to kind, the
    // element's local name such as attr, input or output.
    List<AttributeMetadata> declared = new ArrayList<AttributeMetadata>();
    for (int i = 0; i < info.getChildren().size(); i++) {
      SourceLocation child = (SourceLocation) info.getChildren().elementAt(i);
      AttributeMetadata record = new AttributeMetadata();
      record.set("kind", child.getLocalName());
      for (int j = 0; j < child.attributes.size(); j++) {
        XmlAttribute a = (XmlAttribute) child.attributes.elementAt(j);
        record.set(a.getName(), a.getValue());
      }
      declared.add(record);
    }
    return declared;
  }

  /**
   * Null when the attribute is absent, which the tag constructors use to tell a missing attribute
   * from an empty one.
   */
  static Expression attr(SourceLocation element, String name) {
    String value = element.getAttribute(name);
    return value == null ? null : new Expression(value, element);
  }

  /** rsb:script: its children run when it names no method or the request's method. */
  static class Script implements Visitor {
    private final SourceLocation element;

    Script(SourceLocation element) { this.element = element; }

    public void visit(FormatContext context) throws ConnectorException {
      String methods = element.getAttribute("method");
      if (methods != null) {
        boolean match = false;
        // method is a comma list matched case-insensitively after trimming, so "GET, post" also
        // runs for POST.
        for (String m : methods.split(",")) match |= m.trim().equalsIgnoreCase(context.getMethod());
        if (!match) return;
      }
      context.visitChildren(element);
    }
  }

  /** rsb:info declares; running it does nothing. */
  static class Info implements Visitor {
    public void visit(FormatContext context) { }
  }

  /** rsb:else: run by the test before it. */
  static class Else implements Visitor {
    public void visit(FormatContext context) { }
  }

  /** rsb:set attr="item.attr" value="...". */
  static class Set implements Visitor {
    private final Expression attr, value;

    Set(SourceLocation element) throws FormatException {
      attr = attr(element, "attr");
      // A missing value attribute assigns the empty string.
      value = element.getAttribute("value") == null ? new Expression("", element) : attr(element, "value");
      if (attr == null) throw new FormatException("rsb:set", "Attribute attr must be specified.", element);
    }

    public void visit(FormatContext context) throws ConnectorException {
      context.assign(attr.evaluate(context), value.evaluate(context));
    }
  }

  /** rsb:check attr="item.attr" [item="item"]. */
  static class Check extends ScriptTag {
    Check(SourceLocation element) throws FormatException {
      location = element;
      attribute = attr(element, "attr");
      item = attr(element, "item");
      // Either attr or item is enough; the tag is rejected only when both are missing.
      if (attribute == null && item == null) throw new FormatException("rsb:check", "Attribute attr must be specified.", element);
    }
  }

  /**
   * rsb:call op="name[?input=value&amp;...]" in="item, item" output="item": runs the operation
   * (FormatContext.invokeOperation) with the attributes of the in items (else _input) as inputs,
   * later items overriding earlier ones; for each row it outputs, the row becomes the output item (_out when
   * none is named) and the current item, and the children run; its rsb:finally children run once after the call, even
   * after an error. rsb:push with op does the same and pushes every row; rsb:push without op pushes its item, or the current item.
   */
  static class Call implements Visitor {
    private final SourceLocation element;
    private final boolean push;
    private final Expression op, in, output, pushItem;

    Call(SourceLocation element, boolean push) throws FormatException {
      this.element = element;
      this.push = push;
      op = attr(element, "op");
      in = attr(element, "in");
      pushItem = push ? attr(element, "item") : null;
      Expression out = null;
      // Any attribute whose name starts with out names the output item, and the last such
      // attribute wins.
      for (int i = 0; i < element.attributes.size(); i++) {
        XmlAttribute a = (XmlAttribute) element.attributes.elementAt(i);
        if (a.getName().startsWith("out")) out = new Expression(a.getValue(), element);
      }
      output = out;
      // Only rsb:push may omit op.
      if (!push && op == null) throw new FormatException("rsb:call", "Attribute op must be specified.", element);
    }

    public void visit(final FormatContext context) throws ConnectorException {
      if (op == null) {
        context.push(pushItem == null ? context.getDefaultItem() : context.getItem(pushItem.evaluate(context)));
        return;
      }
      AttributeMetadata params = new AttributeMetadata();
      // without in, the operation takes the script's inputs
      for (String itemName : (in == null ? "_input" : in.evaluate(context)).split(",")) {
        // Blank names and items that do not exist are skipped without error.
        FormatItem item = itemName.trim().length() > 0 ? context.findItem(itemName.trim()) : null;
        if (item != null) params.copyFrom(item);
      }
      final String outName = output == null ? "_out" : output.evaluate(context);
      try {
        context.invokeOperation(op.evaluate(context), params, new ExecutableProcedure() {
          public void storeSecurityData(AttributeMetadata row) throws ConnectorException {
            // The item is looked up again for every row, under the same name that invokeOperation
            // receives.
            FormatItem rowItem = context.getItem(outName);
            FormatItem previous = context.setDefaultItem(rowItem);
            try {
              if (push) context.push(rowItem);
              else context.visitChildren(element, false);
            } finally {
              // Restoring the previous default item keeps a row from leaking into the tags after
              // the call or into an outer call.
              context.setDefaultItem(previous);
            }
          }
        }, outName);
      } finally {
        // the call's rsb:finally children run once, after it, whether it failed or not
        context.visitChildren(element, true);
      }
    }
  }
}
