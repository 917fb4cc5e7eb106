/*
 * select records the canonicalization method and an element's local name, and load then parses the
 * text, finds the element and canonicalizes it into output. A method that is not one of the four
 * C14N URIs is replaced by the Algorithm of the document's first dsig CanonicalizationMethod, or
 * by inclusive C14N. canonicalize passes the element's subtree, attributes included, as a node set
 * to the JDK TransformService, so ancestors stay outside the set. parse, serialize and
 * declareInherited are static helpers usable without an instance.
 */
package ValviTec;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.xml.XMLConstants;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Canonical XML (the JDK's C14N transforms) of one element of a document: select names the method
 * and the element, load takes the document. A method that is not a canonicalization URI leaves the
 * choice to the CanonicalizationMethod beside the element, else inclusive C14N. An element is
 * canonicalized where it stands, so inclusive C14N renders the namespaces it inherits.
 */
class XmlCanonicalizer {
    /**
     * The XML Signature namespace, searched for a CanonicalizationMethod element.
     */
    static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    private int options = 0;
    /**
     * Inclusive C14N applies until select names another method.
     */
    private String method = CanonicalizationMethod.INCLUSIVE;
    private String elementName = "";
    private String output = "";

    void setOptions(int options) {
        this.options = options;
    }

    /**
     * Only the method and element name are kept, and select must be called before load for them to
     * apply.
     */
    void select(String method, String elementName, TextBuffer in, TextBuffer out, String namespace) {
        this.method = method;
        this.elementName = elementName;
    }

    void load(String xml, boolean namespaceAware) {
        Document doc = parse(xml);
        Node node = doc;
        // An empty element name canonicalizes the whole document.
        if (!elementName.isEmpty()) {
            // "*" matches any namespace, so "Signature" finds ds:Signature or an unprefixed
            // Signature, and the first match in document order is used.
            NodeList list = doc.getElementsByTagNameNS("*", elementName);
            if (list.getLength() == 0) {
                throw new CrmException2(606, "Cannot find the element " + elementName + ".");
            }
            node = list.item(0);
        }
        String m = method;
        if (!isCanonicalization(m)) {
            m = CanonicalizationMethod.INCLUSIVE;
            // The search covers the whole owner document, not just the chosen element, and its
            // first match wins.
            NodeList cm = ((node instanceof Document) ? (Document) node : node.getOwnerDocument())
                    .getElementsByTagNameNS(DSIG, "CanonicalizationMethod");
            // That Algorithm is taken only if it is one of the four accepted URIs; otherwise
            // inclusive C14N stays.
            if (cm.getLength() > 0 && isCanonicalization(((Element) cm.item(0)).getAttribute("Algorithm"))) {
                m = ((Element) cm.item(0)).getAttribute("Algorithm");
            }
        }
        output = canonicalize(node, m);
    }

    String getOutput() {
        return output;
    }

    static boolean isCanonicalization(String uri) {
        // Matching is exact and case-sensitive, and the with-comments variants count too.
        return uri.equals(CanonicalizationMethod.INCLUSIVE) || uri.equals(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS)
                || uri.equals(CanonicalizationMethod.EXCLUSIVE) || uri.equals(CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS);
    }

    static Document parse(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the NS lookups and for correct namespace output in
            // C14N.
            f.setNamespaceAware(true);
            // Any DOCTYPE declaration makes the parse fail, which is reported with code 603.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new CrmException2(e, 603, "Invalid XML: " + CrmException2.messageOf(e));
        }
    }

    /** A document or an element as XML text, without an XML declaration. */
    static String serialize(Node node) {
        try {
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            throw new CrmException2(e, 603, "Cannot write XML: " + CrmException2.messageOf(e));
        }
    }

    /** The canonical form of a node (a document or an element in it): the node-set of its subtree. */
    static String canonicalize(Node node, String method) {
        List<Node> nodes = new ArrayList<>();
        // The set holds the node, its attributes (namespace declarations included), and all
        // descendants in document order. Because ancestors are left out, inclusive C14N renders
        // the namespaces they declare on the top element.
        collect(node, nodes);
        try {
            TransformService c14n = TransformService.getInstance(method, "DOM");
            // No parameter spec is given, so exclusive C14N runs without an inclusive-prefix list.
            c14n.init(null);
            // The list's iterator method serves as the NodeSetData, and the transform returns the
            // canonical bytes as octet data.
            OctetStreamData data = (OctetStreamData) c14n.transform((NodeSetData<Node>) nodes::iterator, null);
            // Canonical XML output is UTF-8, so it is decoded as such.
            return new String(data.getOctetStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new CrmException2(e, 603, "Cannot canonicalize XML: " + CrmException2.messageOf(e));
        }
    }

    /**
     * Depth first, so each node comes before its attributes and then its children, which matches
     * document order.
     */
    private static void collect(Node node, List<Node> nodes) {
        nodes.add(node);
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            nodes.add(attributes.item(i));
        }
        for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
            collect(c, nodes);
        }
    }

    /**
     * Declares on the element the namespaces it inherits, so its XML on its own keeps them in scope.
     */
    static void declareInherited(Element element) {
        // Ancestors are visited nearest first. Because an existing declaration is never
        // overwritten, the nearest declaration of a prefix wins: with xmlns:a="u1" on the parent
        // and xmlns:a="u2" on the grandparent, the element gets u1.
        for (Node p = element.getParentNode(); p instanceof Element; p = p.getParentNode()) {
            NamedNodeMap attributes = p.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node a = attributes.item(i);
                // Only namespace declarations, the attributes in the xmlns namespace, are copied.
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())
                        && !element.hasAttributeNS(a.getNamespaceURI(), a.getLocalName())) {
                    element.setAttributeNS(a.getNamespaceURI(), a.getNodeName(), a.getNodeValue());
                }
            }
        }
    }
}
