/*
 * Holds the fields of one XML-Encryption element and writes them as markup to a TextBuffer. Every
 * text field is a Value whose empty string means the part is left out. write emits the start, the
 * cipher value and the end, while writeStart and writeEnd on their own let a caller put the cipher
 * value between them. reset returns all fields to empty so that the object can be reused.
 */
package ValviTec;

import java.util.Vector;

/**
 * An XML-Encryption EncryptedData (or, with isEncryptedKey, EncryptedKey) element: Id, Type,
 * MimeType, EncryptionMethod, KeyInfo (KeyName, an embedded EncryptedKey), CipherValue and, for a
 * key, the ReferenceList of the data it encrypts.
 */
class EncryptedDataDocument {
    static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
    static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

    /** A text value; empty means absent. */
    static class Value {
        private String value = "";

        void setValue(String value) {
            // Null is stored as empty, so getValue never returns null and the isEmpty checks below
            // hold.
            this.value = value == null ? "" : value;
        }

        String getValue() {
            return value;
        }
    }

    static class KeyInfo {
        Value keyName = new Value();
        Value encryptedKey = new Value();
    }

    Value id = new Value();
    Value mimeType = new Value();
    Value type = new Value();
    Value encryptionMethod = new Value();
    Value cipherValue = new Value();
    KeyInfo keyInfo = new KeyInfo();
    Vector referenceList = new Vector();
    boolean isEncryptedKey = false;

    void reset() {
        id.setValue("");
        mimeType.setValue("");
        type.setValue("");
        encryptionMethod.setValue("");
        cipherValue.setValue("");
        // A new KeyInfo empties both of its values at once.
        keyInfo = new KeyInfo();
        referenceList.clear();
        isEncryptedKey = false;
    }

    /** The element up to the opening CipherValue tag. */
    void writeStart(TextBuffer out) {
        String tag = isEncryptedKey ? "EncryptedKey" : "EncryptedData";
        // Each attribute is present only when its value is non-empty; for example, Id "ed1" adds
        // Id="ed1".
        out.appendText("<" + tag + " xmlns=\"" + XENC + "\"" + attribute("Id", id) + attribute("Type", type)
                + attribute("MimeType", mimeType) + ">");
        if (!encryptionMethod.getValue().isEmpty()) {
            out.appendText("<EncryptionMethod Algorithm=\"" + encryptionMethod.getValue() + "\"/>");
        }
        // KeyInfo is written only when there is a key name or an embedded key, and the embedded
        // key text is appended as markup as it stands.
        if (!keyInfo.keyName.getValue().isEmpty() || !keyInfo.encryptedKey.getValue().isEmpty()) {
            out.appendText("<KeyInfo xmlns=\"" + DSIG + "\">");
            if (!keyInfo.keyName.getValue().isEmpty()) {
                out.appendText("<KeyName>" + keyInfo.keyName.getValue() + "</KeyName>");
            }
            out.appendText(keyInfo.encryptedKey.getValue());
            out.appendText("</KeyInfo>");
        }
        out.appendText("<CipherData><CipherValue>");
    }

    /** The rest of the element after the cipher value. */
    void writeEnd(TextBuffer out) {
        out.appendText("</CipherValue></CipherData>");
        // Only an EncryptedKey lists the data it encrypts, and each URI gets a leading '#', so
        // "ed1" becomes URI="#ed1".
        if (isEncryptedKey && referenceList.size() > 0) {
            out.appendText("<ReferenceList>");
            for (Object uri : referenceList) {
                out.appendText("<DataReference URI=\"#" + uri + "\"/>");
            }
            out.appendText("</ReferenceList>");
        }
        out.appendText(isEncryptedKey ? "</EncryptedKey>" : "</EncryptedData>");
    }

    void write(TextBuffer out) {
        writeStart(out);
        out.appendText(cipherValue.getValue());
        writeEnd(out);
    }

    private static String attribute(String name, Value value) {
        return value.getValue().isEmpty() ? "" : " " + name + "=\"" + value.getValue() + "\"";
    }
}
