/*
 * Parses the listener's pending data as XML, puts each XML-Signature Signature element into the
 * given list as separately serialized text, and logs how many were found.
 */
package ValviTec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Finds every XML-Signature Signature element of the listener's document and adds each one's XML,
 * with the namespaces it inherits declared on it.
 */
class SignatureFinder extends SignatureStep {
    void findSignatures(IntArray signatures) {
        // Cleared first, so a reused list holds only this document's signatures.
        signatures.clear();
        Document doc = XmlCanonicalizer.parse(listener.getPendingData());
        NodeList list = doc.getElementsByTagNameNS(XmlCanonicalizer.DSIG, "Signature");
        for (int i = 0; i < list.getLength(); i++) {
            // Runs before serializing so the copied text carries namespace declarations it would
            // otherwise only inherit from its ancestors.
            XmlCanonicalizer.declareInherited((Element) list.item(i));
            signatures.add(XmlCanonicalizer.serialize(list.item(i)));
        }
        listener.log("Signatures found: " + list.getLength());
    }
}
