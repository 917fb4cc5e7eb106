/*
 * Builds and holds a tree of script elements. parse scans the text once with a cursor and keeps
 * current as the open element. Text goes into current's content. A start tag becomes a child of
 * current and, unless it is self-closed, the new current. A closing tag must match current and
 * returns to its parent. A pseudo-root named #document collects the top level and is dropped at
 * the end, so the returned element has no parent.
 */
package ValviTec;

import java.util.Vector;

/**
 * One element of a script, where it stands in the script named name: its qualified name, its
 * attributes, its own text (content), its child elements and the parent it sits in (getNode).
 * The engine sets visitor to the tag object that runs it. parse reads script text leniently, as
 * the built-in scripts and info blocks are written: attribute values may be unquoted and
 * prefixes need no declaration.
 */
class SourceLocation {
  String name;
  String qualifiedName;
  /**
   * Holds XmlAttribute objects in the order they were written; duplicates are kept, and
   * getAttribute returns the first one whose name matches, ignoring case.
   */
  Vector attributes = new Vector();
  /**
   * All text pieces of this element are appended here in order, including those between children;
   * text inside a child stays in that child.
   */
  String content = "";
  Object visitor;
  private Vector children = new Vector();
  private SourceLocation parent;

  SourceLocation(String name, String qualifiedName, SourceLocation parent) {
    this.name = name;
    this.qualifiedName = qualifiedName;
    this.parent = parent;
  }

  /** The element this one sits in (null for the top element). */
  public SourceLocation getNode() { return parent; }

  public Vector getChildren() { return children; }

  public String getQualifiedName() { return qualifiedName; }

  /**
   * For "rsb:set" this gives "set"; with no colon, indexOf returns -1, so the whole name is kept.
   */
  public String getLocalName() { return qualifiedName.substring(qualifiedName.indexOf(':') + 1); }

  /** Value of the attribute, or null when it is absent. */
  public String getAttribute(String attrName) {
    for (int i = 0; i < attributes.size(); i++) {
      XmlAttribute a = (XmlAttribute) attributes.elementAt(i);
      if (a.getName().equalsIgnoreCase(attrName)) return a.getValue();
    }
    return null;
  }

  /** Parses script text into its top element; comments, declarations and CDATA markers are skipped. */
  public static SourceLocation parse(String text, String scriptName) throws FormatException {
    SourceLocation root = new SourceLocation(scriptName, "#document", null);
    SourceLocation current = root;
    int pos = 0, n = text.length();
    while (pos < n) {
      int lt = text.indexOf('<', pos);
      if (lt < 0) lt = n;
      // Text up to the next '<' is entity-decoded; when no '<' is left, lt is n and the tail of
      // the text is taken.
      current.content += decode(text.substring(pos, lt));
      if (lt >= n) break;
      if (text.startsWith("<!--", lt)) { pos = skipTo(text, lt, "-->"); continue; }
      if (text.startsWith("<![CDATA[", lt)) {
        int end = text.indexOf("]]>", lt);
        if (end < 0) throw new FormatException("rsb:script", "Unclosed CDATA section.", current);
        // CDATA text is appended as it stands, without entity decoding; 9 is the length of
        // "<![CDATA[".
        current.content += text.substring(lt + 9, end);
        pos = end + 3;
        continue;
      }
      if (text.startsWith("<?", lt) || text.startsWith("<!", lt)) { pos = skipTo(text, lt, ">"); continue; }
      if (text.startsWith("</", lt)) {
        int gt = skipTo(text, lt, ">");
        // gt points just past '>', so gt - 1 leaves it out; the name must equal the open element's
        // qualified name exactly, case included.
        String closing = text.substring(lt + 2, gt - 1).trim();
        if (current == root || !closing.equals(current.qualifiedName))
          throw new FormatException("rsb:script", "Unexpected closing tag </" + closing + ">.", current);
        current = current.parent;
        pos = gt;
        continue;
      }
      int p = lt + 1;
      while (p < n && !Character.isWhitespace(text.charAt(p)) && text.charAt(p) != '>' && text.charAt(p) != '/') p++;
      SourceLocation element = new SourceLocation(scriptName, text.substring(lt + 1, p), current);
      boolean empty = false;
      while (true) {
        while (p < n && Character.isWhitespace(text.charAt(p))) p++;
        if (p >= n) throw new FormatException("rsb:script", "Unclosed tag <" + element.qualifiedName + ">.", element);
        char c = text.charAt(p);
        if (c == '>') { p++; break; }
        // A '/' anywhere inside the tag marks it empty, so the element gets no children and
        // current does not change.
        if (c == '/') { empty = true; p++; continue; }
        int start = p;
        while (p < n && "=>/".indexOf(text.charAt(p)) < 0 && !Character.isWhitespace(text.charAt(p))) p++;
        String attrName = text.substring(start, p);
        while (p < n && Character.isWhitespace(text.charAt(p))) p++;
        // An attribute written without '=' gets the empty string as its value.
        String value = "";
        if (p < n && text.charAt(p) == '=') {
          p++;
          while (p < n && Character.isWhitespace(text.charAt(p))) p++;
          char q = p < n ? text.charAt(p) : ' ';
          if (q == '"' || q == '\'') {
            int end = text.indexOf(q, p + 1);
            if (end < 0) throw new FormatException("rsb:script", "Unclosed value of attribute " + attrName + ".", element);
            value = text.substring(p + 1, end);
            p = end + 1;
          } else {
            start = p;
            // An unquoted value ends at whitespace, '>' or "/>", so a single '/' inside it, as in
            // a/b, stays part of the value.
            while (p < n && !Character.isWhitespace(text.charAt(p)) && text.charAt(p) != '>'
                && !(text.charAt(p) == '/' && p + 1 < n && text.charAt(p + 1) == '>')) p++;
            value = text.substring(start, p);
          }
        }
        element.attributes.addElement(new XmlAttribute(attrName, decode(value)));
      }
      current.children.addElement(element);
      if (!empty) current = element;
      pos = p;
    }
    if (current != root)
      throw new FormatException("rsb:script", "Tag <" + current.qualifiedName + "> is not closed.", current);
    // Text outside the top element ends up in the pseudo-root's content and is not returned.
    if (root.children.size() != 1)
      throw new FormatException("rsb:script", "A script must have one top element.", root);
    SourceLocation top = (SourceLocation) root.children.elementAt(0);
    top.parent = null;
    return top;
  }

  /**
   * Returns the index just past the end marker; when the marker is missing, the error carries no
   * element.
   */
  private static int skipTo(String text, int from, String end) throws FormatException {
    int i = text.indexOf(end, from);
    if (i < 0) throw new FormatException("rsb:script", "Unclosed markup at " + from + ".", null);
    return i + end.length();
  }

  private static String decode(String s) {
    if (s.indexOf('&') < 0) return s;
    // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
    return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
  }
}
