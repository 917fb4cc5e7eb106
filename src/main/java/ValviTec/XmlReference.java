/*
 * Holds one signature reference. A new one points at the whole document, uses SHA256 and already
 * lists the enveloped-signature transform, so any transforms added later come after it.
 */
package ValviTec;

import java.util.Vector;

/**
 * One Reference of a signature: the URI ("" for the whole document, "#id" for an element), its
 * transforms, digest method and digest value.
 */
class XmlReference {
    static final String ENVELOPED = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

    String uri = "";
    Vector transforms = new Vector();
    String digestMethod = "SHA256";
    TextBuffer digestValue = new TextBuffer();

    XmlReference() {
        transforms.add(ENVELOPED);
    }
}
