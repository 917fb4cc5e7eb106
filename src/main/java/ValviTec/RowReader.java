/*
 * Parses an XML string with a namespace-aware SAX parser into a tree of Node records while
 * forwarding each event to the listener, then lets callers pick a node by a slash path and read
 * its text, markup or attributes. input resets root and current. The Handler moves current down on
 * each start and back to the parent on each end, so after a whole parse current is back at root,
 * or at the path given to setPath. find walks down from root one step at a time, setXPath moves
 * current, and getText, getElementText and the attribute accessors all read current.
 */
package ValviTec;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.ext.DefaultHandler2;

/**
 * XML reader on the JDK's SAX parser. An end event reports an element with neither text nor child
 * elements as empty; a start event never does, as its content is not known yet. Parsing a document fires the listener's callbacks (element
 * start and end, text) and keeps the element tree, so paths such as /Envelope/Body/Fault/Reason/Text
 * (local names, an optional [n] 1-based index per step) can be queried afterwards. While a
 * callback runs, the attribute accessors give the attributes of the element being reported; after
 * setXPath they give those of the selected element.
 */
public class RowReader
{
   /**
    * One element of the parsed tree; name is the local name, or the qualified name when the local
    * name is empty, and is what path steps are compared with.
    */
   private static final class Node
   {
      final String name;
      String qName;
      /**
       * Pairs of {prefix, uri} mapped just before this element started, that is, declared on it;
       * the default namespace has an empty prefix.
       */
      final List<String[]> namespaces = new ArrayList<String[]>();
      final Node parent;
      /**
       * Triples of {local name or qualified name, value, qualified name}; the accessors return the
       * first two, and markup uses the third.
       */
      final List<String[]> attributes = new ArrayList<String[]>();
      final List<Node> children = new ArrayList<Node>();
      /**
       * Gathers every character chunk directly inside this element, whitespace between children
       * included, across as many characters calls as SAX makes.
       */
      final StringBuilder text = new StringBuilder();
      /**
       * Set once any text or child arrives, so <a/> and <a></a> end as empty but <a> </a> does
       * not.
       */
      boolean hasContent = false;

      Node(String name, Node parent) {
         this.name = name;
         this.parent = parent;
      }
   }

   private XmlParseListener listener;
   private boolean buildDom = true;
   private boolean validate = false;
   private final Hashtable<String, String> options = new Hashtable<String, String>();
   /**
    * Unnamed synthetic node whose only child is the document element, so paths start below it.
    */
   private Node root;
   private Node current;
   private String pendingPath = null;

   public RowReader() {
   }

   public RowReader(XmlParseListener listener) {
      this.listener = listener;
   }

   public void setListener(XmlParseListener listener) {
      this.listener = listener;
   }

   public void setBuildDom(boolean buildDom) {
      this.buildDom = buildDom;
   }

   public void setValidate(boolean validate) {
      this.validate = validate;
   }

   /** Sets an option given as "Name=value". */
   public void config(String setting) {
      // Only a key before a '=' counts: "Timeout = 30" stores "timeout" to "30", while "=30" or
      // "Timeout" is ignored.
      int eq = setting.indexOf('=');
      if (eq > 0) {
         options.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
      }
   }

   /** Parses the whole document, firing the callbacks; a malformed document throws CrmException2. */
   public void input(String xml) {
      // A new tree for each parse, so a selection in the previous document is dropped.
      root = new Node("", null);
      current = root;
      try {
         SAXParserFactory factory = SAXParserFactory.newInstance();
         factory.setNamespaceAware(true);
         factory.setValidating(validate);
         // A document with a DOCTYPE declaration is refused by the parser and ends up as
         // CrmException2.
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         SAXParser parser = factory.newSAXParser();
         parser.parse(new InputSource(new StringReader(xml)), new Handler());
      }
      catch (Exception e) {
         // Any exception thrown by a listener callback is wrapped here as well.
         throw new CrmException2(e, "The XML could not be parsed: " + e.getMessage());
      }
      current = root;
      // Checked first, so a document without the path keeps root selected instead of throwing.
      if (pendingPath != null && hasXPath(pendingPath)) {
         setXPath(pendingPath);
      }
   }

   /** Selects this path in each document parsed from now on, when the document has it. */
   public void setPath(String path) {
      pendingPath = path;
   }

   public void parse(String xml) {
      input(xml);
   }

   public void load(String xml) {
      input(xml);
   }

   /** The document is parsed whole by input, so nothing is left pending here. */
   public void flush() {
   }

   /**
    * Returns null when nothing has been parsed or a step has no match. Empty steps are skipped, so
    * a leading slash or "//" changes nothing. For example, "/Envelope/Body[2]" takes root's first
    * Envelope child, then that node's second Body child. A prefixed step such as "soap:Body" is
    * compared with local names and never matches.
    */
   private Node find(String path) {
      Node node = root;
      if (node == null) {
         return null;
      }
      String[] steps = path.split("/");
      for (int s = 0; s < steps.length; s++) {
         String step = steps[s].trim();
         if (step.length() == 0) {
            continue;
         }
         int index = 1;
         int bracket = step.indexOf('[');
         // An index needs a name before the bracket; a non-numeric index throws
         // NumberFormatException, and 0 or a negative index never matches.
         if (bracket > 0 && step.endsWith("]")) {
            index = Integer.parseInt(step.substring(bracket + 1, step.length() - 1).trim());
            step = step.substring(0, bracket);
         }
         Node next = null;
         int seen = 0;
         for (Node child : node.children) {
            // "*" counts every child, so "*[3]" is the third child whatever its name.
            if (child.name.equals(step) || step.equals("*")) {
               if (++seen == index) {
                  next = child;
                  break;
               }
            }
         }
         if (next == null) {
            return null;
         }
         node = next;
      }
      return node;
   }

   public boolean hasXPath(String path) {
      return find(path) != null;
   }

   /** Selects the element at the path; a path that matches nothing throws CrmException2. */
   public void setXPath(String path) {
      Node node = find(path);
      if (node == null) {
         throw new CrmException2("The XPath " + path + " does not exist.");
      }
      current = node;
   }

   public void select(String path) {
      setXPath(path);
   }

   /** Selects the path and returns its text. */
   public String selectText(String path) {
      setXPath(path);
      return getElementText();
   }

   /** The text of the selected element and its descendants, in document order. */
   public String getElementText() {
      StringBuilder sb = new StringBuilder();
      if (current != null) {
         appendText(current, sb);
      }
      return sb.toString();
   }

   /**
    * Only leaf elements add their text, so for <a>x<b>y</b>z</a> the result is "y": the x and z
    * beside the child element are left out.
    */
   private static void appendText(Node node, StringBuilder sb) {
      if (node.children.isEmpty()) {
         sb.append(node.text);
         return;
      }
      for (Node child : node.children) {
         appendText(child, sb);
      }
   }

   /** The markup of the selected element, declaring the namespaces in scope there (a token to pass on whole). */
   public String getText() {
      StringBuilder sb = new StringBuilder();
      // The synthetic root gives an empty string.
      if (current != null && current != root) {
         java.util.Map<String, String> scope = new java.util.LinkedHashMap<String, String>();
         // Walks from the selected node up to root with putIfAbsent, so the innermost declaration
         // of a prefix wins, and every mapping in scope is written on the top element.
         for (Node n = current; n != null; n = n.parent) {
            for (String[] ns : n.namespaces) {
               scope.putIfAbsent(ns[0], ns[1]);
            }
         }
         appendMarkup(current, scope, sb);
      }
      return sb.toString();
   }

   /**
    * The outermost element gets the whole scope; each child gets only its own declarations, since
    * those above it are already written. Text is written only for leaves, attributes use their
    * qualified names, and an empty element still gets a start and end tag.
    */
   private static void appendMarkup(Node node, java.util.Map<String, String> scope, StringBuilder sb) {
      sb.append('<').append(node.qName);
      for (java.util.Map.Entry<String, String> ns : scope.entrySet()) {
         sb.append(ns.getKey().isEmpty() ? " xmlns" : " xmlns:" + ns.getKey()).append("=\"").append(HtmlUtil.escapeXml(ns.getValue())).append('"');
      }
      for (String[] attribute : node.attributes) {
         sb.append(' ').append(attribute[2]).append("=\"").append(HtmlUtil.escapeXml(attribute[1])).append('"');
      }
      sb.append('>');
      if (node.children.isEmpty()) {
         sb.append(HtmlUtil.escapeXml(node.text.toString()));
      }
      for (Node child : node.children) {
         java.util.Map<String, String> own = new java.util.LinkedHashMap<String, String>();
         for (String[] ns : child.namespaces) {
            own.put(ns[0], ns[1]);
         }
         appendMarkup(child, own, sb);
      }
      sb.append("</").append(node.qName).append('>');
   }

   /**
    * Reads current: during a callback that is the element being reported, after a parse it is root
    * (no attributes) unless a path was selected.
    */
   public int getAttributeCount() {
      return current == null ? 0 : current.attributes.size();
   }

   public String getAttributeName(int index) {
      return current.attributes.get(index)[0];
   }

   public String getAttributeValue(int index) {
      return current.attributes.get(index)[1];
   }

   public int count() {
      return getAttributeCount();
   }

   public String nameAt(int index) {
      return getAttributeName(index);
   }

   public String valueAt(int index) {
      return getAttributeValue(index);
   }

   private final class Handler extends DefaultHandler2
   {
      /**
       * SAX reports prefix mappings before the startElement they belong to, so they wait here and
       * are moved onto the next element, then cleared.
       */
      private final List<String[]> pendingNamespaces = new ArrayList<String[]>();

      public void startElement(String uri, String localName, String qName, Attributes atts) {
         Node node = new Node(localName.length() > 0 ? localName : qName, current);
         node.qName = qName;
         node.namespaces.addAll(pendingNamespaces);
         pendingNamespaces.clear();
         for (int i = 0; i < atts.getLength(); i++) {
            String name = atts.getLocalName(i);
            node.attributes.add(new String[] { name.length() > 0 ? name : atts.getQName(i), atts.getValue(i), atts.getQName(i) });
         }
         // Attaches the element and marks its parent as having content before descending.
         current.children.add(node);
         current.hasContent = true;
         current = node;
         if (listener != null) {
            // Always false for empty, since the element's content is not known at its start.
            listener.processStart(uri, qName, localName, false);
         }
      }

      public void endElement(String uri, String localName, String qName) {
         if (listener != null) {
            // Runs before current moves up, because current is still the closing element whose
            // hasContent decides emptiness.
            listener.processEnd(uri, qName, localName, !current.hasContent);
         }
         current = current.parent;
      }

      public void characters(char[] ch, int start, int length) {
         current.text.append(ch, start, length);
         current.hasContent = true;
         if (listener != null) {
            // Each chunk goes to the listener as UTF-8 bytes, so one text run may arrive in
            // several pieces.
            listener.appendData(new String(ch, start, length).getBytes(StandardCharsets.UTF_8));
         }
      }

      public void comment(char[] ch, int start, int length) {
         if (listener != null) {
            listener.onComment(new String(ch, start, length));
         }
      }

      public void startPrefixMapping(String prefix, String uri) {
         pendingNamespaces.add(new String[] { prefix, uri });
         if (listener != null) {
            listener.onPrefixMapping(prefix, uri);
         }
      }

      public void endPrefixMapping(String prefix) {
         if (listener != null) {
            // The URI is not passed on; the second argument is always null.
            listener.onNamespaceEnd(prefix, null);
         }
      }
   }
}
