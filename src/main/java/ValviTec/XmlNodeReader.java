/*
 * Parses XML into a DOM once and keeps a cursor made of the current node and the path string that
 * reached it. tryMoveTo evaluates each XPath against the whole document, so even a relative path
 * resolves from the document root, not from the current node. On success both fields change; on no
 * match or a bad expression neither does. moveTo is the throwing form of the same move.
 */
package ValviTec;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A cursor over an XML document: it stands on one node, named by its path (such as
 * /Schema/EntityType[1]/Property[2]), and moves by path.
 */
class XmlNodeReader {
  private final Document document;
  private String currentPath = "/";
  private Node current;

  XmlNodeReader(String xml) throws ConnectorException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // A document containing a DOCTYPE declaration is refused and comes out as a
      // ConnectorException.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
      current = document;
    } catch (Exception e) {
      throw new ConnectorException("XmlNodeReader", "Invalid XML: " + e.getMessage(), e);
    }
  }

  public String getCurrentPath() { return currentPath; }

  /** Moves to the node at the path and returns true, or stays and returns false when there is none. */
  public boolean tryMoveTo(String path) {
    try {
      // A new XPath object is made for every move, and any evaluation failure is swallowed as a
      // plain false.
      Node node = (Node) XPathFactory.newInstance().newXPath().evaluate(path, document, XPathConstants.NODE);
      if (node == null) return false;
      current = node;
      currentPath = path;
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public void moveTo(String path) {
    if (!tryMoveTo(path)) throw new CrmException2("The node " + path + " does not exist.");
  }
}
