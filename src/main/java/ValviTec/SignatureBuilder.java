/*
 * Builds the signature in a fixed order. SignedInfo is assembled as text from the context and
 * wrapped with an empty SignatureValue and the ready KeyInfo XML. That text is then parsed and
 * grafted into the input document, the grafted SignedInfo is canonicalized and signed, and
 * SignatureValue is filled in. The context is both input and output: signatureValue and
 * signatureXml hold the results afterwards. KeyInfo is copied as it stands, so
 * SignatureContext.finishKeyInfo must have run first for it to appear.
 */
package ValviTec;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes the Signature element from the context (SignedInfo with its references, the signature
 * value over its canonical form, KeyInfo) and puts it into the input document under the element
 * at the given path ("/" is the document element): with relationship 0 as its last child, with 1
 * as its first. The signed document goes to out.
 */
class SignatureBuilder extends SignatureStep {
    void build(ProcessListener owner, String parentPath, int relationship, TextBuffer in, TextBuffer out,
            SignatureContext ctx, Certificate2 cert, ByteBuffer2 signatureValue) {
        StringBuilder si = new StringBuilder("<SignedInfo>");
        // The canonicalization method is already a URI and goes in as is, while the signature
        // method is a short name mapped by uri(); an unknown name throws 602 before any parsing.
        si.append("<CanonicalizationMethod Algorithm=\"").append(ctx.canonicalizationMethod.getText()).append("\"/>");
        si.append("<SignatureMethod Algorithm=\"")
                .append(SignatureContext.uri(SignatureContext.SIGNATURE_METHODS, ctx.signatureMethod.getText())).append("\"/>");
        // Reference URIs, transforms and digest values are inserted as text without escaping, so
        // they must already be valid attribute and element text.
        for (int i = 0; i < ctx.referenceList.size(); i++) {
            XmlReference ref = (XmlReference) ctx.referenceList.get(i);
            si.append("<Reference URI=\"").append(ref.uri).append("\"><Transforms>");
            for (Object t : ref.transforms) {
                si.append("<Transform Algorithm=\"").append(t).append("\"/>");
            }
            // Each reference's digest name is mapped on its own, so references may use different
            // digests.
            si.append("</Transforms><DigestMethod Algorithm=\"")
                    .append(SignatureContext.uri(SignatureContext.DIGEST_METHODS, ref.digestMethod))
                    .append("\"/><DigestValue>").append(ref.digestValue.getText()).append("</DigestValue></Reference>");
        }
        si.append("</SignedInfo>");
        // The Id attribute is added only when signatureId is non-empty.
        String id = ctx.signatureId.length() > 0 ? " Id=\"" + ctx.signatureId.getText() + "\"" : "";
        // The DSIG namespace is declared as the default, so the unprefixed children fall into it;
        // the getElementsByTagNameNS lookups below depend on this.
        String signature = "<Signature xmlns=\"" + XmlCanonicalizer.DSIG + "\"" + id + ">" + si
                + "<SignatureValue></SignatureValue>" + ctx.keyInfo.xml.getText() + "</Signature>";

        Document doc = XmlCanonicalizer.parse(in.getText());
        Node parent = parent(doc, parentPath);
        // A node parsed in another Document must be imported, as a deep copy, before it can be
        // inserted here.
        Element node = (Element) doc.importNode(XmlCanonicalizer.parse(signature).getDocumentElement(), true);
        // Relationship 1 makes the signature the first child, and any other value appends it; if
        // the parent has no children, insertBefore with a null reference also appends.
        if (relationship == 1) {
            parent.insertBefore(node, parent.getFirstChild());
        } else {
            parent.appendChild(node);
        }
        // SignedInfo is canonicalized in place, with the namespaces it inherits from the document.
        byte[] canonical = XmlCanonicalizer.canonicalize(node.getElementsByTagNameNS(XmlCanonicalizer.DSIG, "SignedInfo").item(0),
                ctx.canonicalizationMethod.getText()).getBytes(StandardCharsets.UTF_8);
        // Signing must follow the insertion and canonicalization, because the value covers exactly
        // those canonical bytes.
        byte[] value = sign(ctx.signatureMethod.getText(), canonical, cert, signatureValue);
        // The base64 text is kept in the context and then written into the SignatureValue element.
        ctx.signatureValue.setText(Base64Util.asString(Base64Util.encode(value, false)));
        node.getElementsByTagNameNS(XmlCanonicalizer.DSIG, "SignatureValue").item(0).setTextContent(ctx.signatureValue.getText());
        // The Signature element is serialized after its value is set, so signatureXml holds the
        // finished element alone.
        ctx.signatureXml.setText(XmlCanonicalizer.serialize(node));
        out.setText(XmlCanonicalizer.serialize(doc));
        // Logging happens only when the inherited listener is set.
        if (listener != null) {
            listener.log("Signature created.");
        }
    }

    private static byte[] sign(String method, byte[] data, Certificate2 cert, ByteBuffer2 given) {
        try {
            // For HMAC-SHA1 the given buffer is the key, not a ready value, so this check must
            // come before the shortcut below.
            if (method.equalsIgnoreCase("HMAC-SHA1")) {
                MacCalculator mac = new MacCalculator(null, new Object());
                mac.setAlgorithm(11);
                mac.setKey(given.getBytes());
                mac.setData(data);
                mac.compute();
                return mac.getMac();
            }
            // For any other method, a non-empty given buffer is returned unchanged as the
            // signature value, skipping the key and certificate entirely.
            if (given.length() > 0) {
                return given.getBytes();
            }
            if (cert == null || cert.getSigningKey() == null) {
                throw new CrmException2(611, "A certificate with a private key is required to sign.");
            }
            // RSA-SHA256 and RSA-SHA1 map to their RSA algorithms, and any other name falls to DSA
            // in P1363 format, the fixed-length r and s form that XML Signature uses instead of
            // DER.
            String alg = method.equalsIgnoreCase("RSA-SHA256") ? "SHA256withRSA"
                    : method.equalsIgnoreCase("RSA-SHA1") ? "SHA1withRSA" : "SHA1withDSAinP1363Format";
            Signature s = Signature.getInstance(alg);
            s.initSign(cert.getSigningKey());
            s.update(data);
            return s.sign();
        } catch (CrmException2 e) {
            throw e;
        } catch (Exception e) {
            throw new CrmException2(e, 604, "Cannot create the signature: " + CrmException2.messageOf(e));
        }
    }

    private static Node parent(Document doc, String path) {
        Element e = doc.getDocumentElement();
        // The path is split on "/": "/".split("/") is empty, so "/" returns the document element.
        for (String step : path.split("/")) {
            // Empty steps are skipped, and so is a step naming the document element while the walk
            // is still at the root. Both "/Envelope/Header" and "/Header" therefore reach Header.
            if (step.isEmpty() || step.equals(e.getLocalName() == null ? e.getNodeName() : e.getLocalName()) && e == doc.getDocumentElement()) {
                continue;
            }
            Element next = null;
            // Children are matched by local name, ignoring namespace and prefix; the first
            // matching child element wins.
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element && step.equals(c.getLocalName() == null ? c.getNodeName() : c.getLocalName())) {
                    next = (Element) c;
                    break;
                }
            }
            // A step with no match throws 606, naming the whole path.
            if (next == null) {
                throw new CrmException2(606, "Cannot find the element " + path + ".");
            }
            e = next;
        }
        return e;
    }
}
