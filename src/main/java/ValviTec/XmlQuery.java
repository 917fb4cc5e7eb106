/*
 * Parses a document with namespace awareness and matches each registered path by local names, so
 * prefixes and namespace URIs play no part. setXml clears the earlier results and recomputes every
 * path, so a path added later stays empty until setXml runs again. Each match is the element's
 * full text content, including the text of its descendants.
 */
package ValviTec;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Finds every element at the registered paths of a document (paths of local names from the root,
 * such as /Envelope/Body/ExecuteResponse) and gives their texts in document order.
 */
public class XmlQuery
{
   private final List<String> paths = new ArrayList<String>();
   private final Hashtable<String, List<String>> matches = new Hashtable<String, List<String>>();

   public void addPath(String path) {
      paths.add(path);
   }

   /** Parses the document and collects the matches of every registered path; bad XML throws CrmException2. */
   public void setXml(String xml) {
      Element root;
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setNamespaceAware(true);
         // A document containing a DOCTYPE declaration fails to parse and is reported as
         // CrmException2.
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
      }
      catch (Exception e) {
         throw new CrmException2(e, "The XML could not be parsed: " + e.getMessage());
      }
      matches.clear();
      for (String path : paths) {
         List<String> found = new ArrayList<String>();
         // A leading slash is optional; the first step must be the root's local name, or the path
         // gets an empty list.
         String[] steps = path.substring(path.startsWith("/") ? 1 : 0).split("/");
         if (steps.length > 0 && steps[0].equals(root.getLocalName())) {
            collect(root, steps, 1, found);
         }
         matches.put(path, found);
      }
   }

   /**
    * Follows every child that matches each step, depth first, so one path can match several
    * elements: /a/b/c collects every c under every b.
    */
   private static void collect(Element element, String[] steps, int step, List<String> found) {
      if (step == steps.length) {
         found.add(element.getTextContent());
         return;
      }
      for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n instanceof Element && steps[step].equals(n.getLocalName())) {
            collect((Element) n, steps, step + 1, found);
         }
      }
   }

   public int countMatches(String path) {
      List<String> found = matches.get(path);
      // A path never registered, or one with no match, gives 0.
      return found == null ? 0 : found.size();
   }

   public String getMatch(String path, int index) {
      // index counts from 0 in the order the depth-first walk collected the matches.
      return matches.get(path).get(index);
   }
}
