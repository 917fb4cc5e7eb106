/*
 * Holds the mutable state of one signing or checking run. SignatureBuilder reads the methods,
 * references and KeyInfo and writes signatureValue and signatureXml, while load works the other
 * way, filling the fields from existing Signature XML. The two tables map short method names to
 * algorithm URIs: uri for writing, name for reading. A fresh instance leaves the method fields
 * empty until reset sets its defaults.
 */
package ValviTec;

import java.util.Vector;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The parts of the XML signature being made or checked: references, methods, id, value, the
 * Signature XML itself and its KeyInfo. Methods are held by name (RSA-SHA256, SHA256, ...).
 */
class SignatureContext {
    /**
     * Rows pair a short name with its URI; uri() matches the name ignoring case, and name()
     * matches the URI exactly.
     */
    static final String[][] SIGNATURE_METHODS = {
        {"RSA-SHA256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"},
        {"RSA-SHA1", "http://www.w3.org/2000/09/xmldsig#rsa-sha1"},
        {"DSA-SHA1", "http://www.w3.org/2000/09/xmldsig#dsa-sha1"},
        {"HMAC-SHA1", "http://www.w3.org/2000/09/xmldsig#hmac-sha1"}};
    static final String[][] DIGEST_METHODS = {
        {"SHA1", "http://www.w3.org/2000/09/xmldsig#sha1"},
        {"SHA256", "http://www.w3.org/2001/04/xmlenc#sha256"},
        {"SHA512", "http://www.w3.org/2001/04/xmlenc#sha512"}};

    /** KeyInfo: its XML, and the KeyName, X509Data and KeyValue it is made of. */
    static class KeyInfo {
        /**
         * The complete KeyInfo element; when non-empty it takes precedence over the three parts
         * below.
         */
        TextBuffer xml = new TextBuffer();
        TextBuffer keyName = new TextBuffer();
        TextBuffer x509Data = new TextBuffer();
        TextBuffer keyValue = new TextBuffer();
        /**
         * Set true by load only when an X509Certificate was found and loaded.
         */
        boolean valid = false;
    }

    /**
     * Raw Vector of XmlReference, so every get needs a cast.
     */
    Vector referenceList = new Vector();
    KeyInfo keyInfo = new KeyInfo();
    TextBuffer digestMethod = new TextBuffer();
    TextBuffer signatureMethod = new TextBuffer();
    TextBuffer signatureId = new TextBuffer();
    TextBuffer signatureXml = new TextBuffer();
    TextBuffer signatureValue = new TextBuffer();
    TextBuffer canonicalizationMethod = new TextBuffer();

    private int options = 0;
    private boolean verifying = false;
    /**
     * Set only by load; logReferences does nothing until then.
     */
    private ProcessListener owner = null;

    /**
     * Options and owner are left as they are, and keyInfo is replaced rather than cleared, so a
     * KeyInfo object held elsewhere keeps its old content.
     */
    void reset() {
        referenceList.clear();
        keyInfo = new KeyInfo();
        digestMethod.setText("SHA256");
        signatureMethod.setText("RSA-SHA256");
        signatureId.clear();
        signatureXml.clear();
        signatureValue.clear();
        // Unlike the other methods, this one holds a URI (the inclusive canonicalization constant)
        // rather than a short name.
        canonicalizationMethod.setText(javax.xml.crypto.dsig.CanonicalizationMethod.INCLUSIVE);
        verifying = false;
    }

    void setOptions(int options) {
        this.options = options;
    }

    void setVerifying(boolean verifying) {
        this.verifying = verifying;
    }

    /**
     * Example: uri(SIGNATURE_METHODS, "rsa-sha1") returns the rsa-sha1 URI; a name not in the
     * table throws 602.
     */
    static String uri(String[][] table, String name) {
        for (String[] row : table) {
            if (row[0].equalsIgnoreCase(name)) {
                return row[1];
            }
        }
        throw new CrmException2(602, "The algorithm '" + name + "' is not supported.");
    }

    static String name(String[][] table, String uri) {
        for (String[] row : table) {
            if (row[1].equals(uri)) {
                return row[0];
            }
        }
        // An unknown URI comes back unchanged, so load keeps an unrecognised algorithm as its URI,
        // and a later uri() on it would throw 602.
        return uri;
    }

    /** Reads signatureXml: methods, references, value, id and KeyInfo; an X509Certificate there goes into cert. */
    void load(ProcessListener owner, Certificate2 cert) {
        this.owner = owner;
        // The document element is taken as the Signature. Every lookup below searches all its
        // descendants in document order and takes the first match.
        Document doc = XmlCanonicalizer.parse(signatureXml.getText());
        Element sig = doc.getDocumentElement();
        // getAttribute returns an empty string for a missing attribute, so signatureId becomes
        // empty.
        signatureId.setText(sig.getAttribute("Id"));
        canonicalizationMethod.setText(attribute(sig, "CanonicalizationMethod"));
        signatureMethod.setText(name(SIGNATURE_METHODS, attribute(sig, "SignatureMethod")));
        // The value stays base64 text, the same form build writes.
        signatureValue.setText(text(sig, "SignatureValue"));
        referenceList.clear();
        NodeList refs = sig.getElementsByTagNameNS(XmlCanonicalizer.DSIG, "Reference");
        for (int i = 0; i < refs.getLength(); i++) {
            Element r = (Element) refs.item(i);
            XmlReference ref = new XmlReference();
            ref.uri = r.getAttribute("URI");
            ref.transforms.clear();
            NodeList ts = r.getElementsByTagNameNS(XmlCanonicalizer.DSIG, "Transform");
            for (int k = 0; k < ts.getLength(); k++) {
                ref.transforms.add(((Element) ts.item(k)).getAttribute("Algorithm"));
            }
            // Each reference's digest URI is turned back into a short name such as SHA256.
            ref.digestMethod = name(DIGEST_METHODS, attribute(r, "DigestMethod"));
            ref.digestValue.setText(text(r, "DigestValue"));
            referenceList.add(ref);
        }
        if (referenceList.size() > 0) {
            // digestMethod follows the first reference and is left unchanged when there are none.
            digestMethod.setText(((XmlReference) referenceList.get(0)).digestMethod);
        }
        // After load only keyName and valid are filled; xml, x509Data and keyValue stay empty.
        keyInfo = new KeyInfo();
        String certificate = text(sig, "X509Certificate");
        keyInfo.keyName.setText(text(sig, "KeyName"));
        if (!certificate.isEmpty()) {
            // The first X509Certificate anywhere in the signature is decoded into cert, so cert
            // must be non-null whenever the XML carries one.
            cert.load(Base64Util.decode(certificate));
            keyInfo.valid = true;
        }
    }

    void logReferences() {
        if (owner == null) {
            return;
        }
        for (int i = 0; i < referenceList.size(); i++) {
            XmlReference ref = (XmlReference) referenceList.get(i);
            // Logs one line per reference, for example: Reference URI="#_0" DigestMethod=SHA256
            // DigestValue= followed by the base64 digest.
            owner.log("Reference URI=\"" + ref.uri + "\" DigestMethod=" + ref.digestMethod + " DigestValue="
                    + ref.digestValue.getText());
        }
    }

    /** Builds the KeyInfo XML from its parts, unless it was given whole. */
    void finishKeyInfo() {
        // KeyInfo XML given whole wins, and the parts are then ignored.
        if (keyInfo.xml.length() > 0) {
            return;
        }
        // KeyName is wrapped here, while x509Data and keyValue are appended as given, so they must
        // hold complete elements; the order is KeyName, X509Data, KeyValue.
        String parts = (keyInfo.keyName.length() > 0 ? "<KeyName>" + keyInfo.keyName.getText() + "</KeyName>" : "")
                + keyInfo.x509Data.getText() + keyInfo.keyValue.getText();
        // When every part is empty, xml stays empty and build emits a Signature without KeyInfo.
        if (!parts.isEmpty()) {
            keyInfo.xml.setText("<KeyInfo>" + parts + "</KeyInfo>");
        }
    }

    private static String attribute(Element parent, String child) {
        NodeList list = parent.getElementsByTagNameNS(XmlCanonicalizer.DSIG, child);
        // Returns the Algorithm attribute of the first DSIG descendant with that name, or an empty
        // string when there is none.
        return list.getLength() == 0 ? "" : ((Element) list.item(0)).getAttribute("Algorithm");
    }

    private static String text(Element parent, String child) {
        NodeList list = parent.getElementsByTagNameNS(XmlCanonicalizer.DSIG, child);
        // Returns the trimmed text of the first DSIG descendant with that name, or an empty string
        // when there is none.
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }
}
