/*
 * For signing, computeDigests fills in each reference's method and Base64 digest value; for
 * checking, verifyDigests recomputes them and compares them with the stored ones. Both go through
 * digest. It parses the document, applies the reference's transforms, selects the referenced node,
 * canonicalizes it and hashes the text with a DigestPipe. The references, the digest method and
 * the signature value come from the shared SignatureContext.
 */
package ValviTec;

import java.security.MessageDigest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Digests the references of a signature over the input document: the referenced node (the whole
 * document, or the element whose Id is the URI fragment), without the signature itself for an
 * enveloped-signature transform, as canonical XML.
 */
class DigestProcessor extends SignatureStep {
    void computeDigests(SignatureContext ctx, TextBuffer in, TextBuffer out) {
        for (int i = 0; i < ctx.referenceList.size(); i++) {
            XmlReference ref = (XmlReference) ctx.referenceList.get(i);
            ref.digestMethod = ctx.digestMethod.getText();
            // No signature value is passed, so an enveloped transform removes nothing while
            // computing.
            ref.digestValue.setText(digest(ref, in.getText(), null));
        }
    }

    void verifyDigests(SignatureContext ctx, TextBuffer in, TextBuffer out) {
        for (int i = 0; i < ctx.referenceList.size(); i++) {
            XmlReference ref = (XmlReference) ctx.referenceList.get(i);
            // Both values are compared as decoded bytes rather than as Base64 text.
            byte[] expected = Base64Util.decode(ref.digestValue.getText());
            byte[] actual = Base64Util.decode(digest(ref, in.getText(), ctx.signatureValue.getText()));
            // MessageDigest.isEqual compares the whole arrays; any difference, including a
            // different length, fails the reference.
            if (!MessageDigest.isEqual(expected, actual)) {
                // The first mismatch ends the loop, so later references are not checked.
                throw new CrmException2(605, "The digest value of reference \"" + ref.uri + "\" does not match.");
            }
            if (listener != null) {
                listener.log("Reference \"" + ref.uri + "\" digest verified.");
            }
        }
    }

    /**
     * The digest of a reference (Base64), through a DigestPipe; signatureValue names the signature an
     * enveloped transform removes.
     */
    static String digest(XmlReference ref, String document, String signatureValue) {
        Document doc = XmlCanonicalizer.parse(document);
        String method = javax.xml.crypto.dsig.CanonicalizationMethod.INCLUSIVE;
        for (Object t : ref.transforms) {
            // Only Signature elements whose trimmed SignatureValue text equals the given value are
            // removed, so other signatures stay in the digested node.
            if (t.equals(XmlReference.ENVELOPED) && signatureValue != null) {
                NodeList sigs = doc.getElementsByTagNameNS(XmlCanonicalizer.DSIG, "Signature");
                // The node list is live: removing an element shifts the later indexes, so it is
                // walked from the end.
                for (int i = sigs.getLength() - 1; i >= 0; i--) {
                    Element sig = (Element) sigs.item(i);
                    NodeList value = sig.getElementsByTagNameNS(XmlCanonicalizer.DSIG, "SignatureValue");
                    if (value.getLength() > 0 && value.item(0).getTextContent().trim().equals(signatureValue)) {
                        sig.getParentNode().removeChild(sig);
                    }
                }
            } else if (XmlCanonicalizer.isCanonicalization((String) t)) {
                // A canonicalization transform replaces the inclusive default; if several appear,
                // the last one wins.
                method = (String) t;
            } else if (!t.equals(XmlReference.ENVELOPED)) {
                // An enveloped transform without a signature value is passed over rather than
                // rejected.
                throw new CrmException2(602, "The transform '" + t + "' is not supported.");
            }
        }
        Node node = doc;
        // "#abc" selects the element whose Id is abc, an empty URI keeps the whole document, and
        // any other URI form is refused.
        if (ref.uri.startsWith("#")) {
            node = byId(doc, ref.uri.substring(1));
        } else if (!ref.uri.isEmpty()) {
            throw new CrmException2(602, "The reference URI '" + ref.uri + "' is not supported.");
        }
        DigestPipe pipe = new DigestPipe();
        pipe.setDigestMethod(ref.digestMethod);
        // The canonical text goes in as a single line, then processEnd completes the digest so
        // that digestValue can be read.
        pipe.processLine(-1, XmlCanonicalizer.canonicalize(node, method));
        pipe.processEnd(-1);
        return pipe.digestValue.getText();
    }

    private static Element byId(Document doc, String id) {
        // Walks every element in document order; the first whose Id, ID or id attribute matches is
        // returned.
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (id.equals(e.getAttribute("Id")) || id.equals(e.getAttribute("ID")) || id.equals(e.getAttribute("id"))) {
                return e;
            }
        }
        throw new CrmException2(605, "Cannot find the referenced element '" + id + "'.");
    }
}
