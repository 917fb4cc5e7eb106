package ValviTec;

/**
 * An element to encrypt: its names (comma-separated, all of which make up one EncryptedData), the
 * Id and MimeType of the EncryptedData, and the type (0 the whole element, 1 its content).
 */
public class ElementSpec {
    private final String names;
    private final String id;
    private final String mimeType;
    private final int encryptionType;

    public ElementSpec(String names, String id, String mimeType, int encryptionType) {
        this.names = names;
        this.id = id;
        this.mimeType = mimeType;
        this.encryptionType = encryptionType;
    }

    String getNames() {
        return names;
    }

    String getId() {
        return id;
    }

    String getMimeType() {
        return mimeType;
    }

    int getEncryptionType() {
        return encryptionType;
    }
}
