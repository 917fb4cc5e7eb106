package ValviTec;

/**
 * Base of the XML security components: the listener and context they were made with, and the key
 * wrapping settings (RSA-OAEP instead of PKCS#1 v1.5; the id under which an EncryptedKey is kept
 * apart from the EncryptedData, empty to embed it).
 */
class CipherSpecBase {
    protected final Object listener;
    protected final Object context;
    protected boolean oaep = false;
    protected String encryptedKeyId = "";

    CipherSpecBase(Object listener, Object context) {
        this.listener = listener;
        this.context = context;
    }

    public boolean isOaep() {
        return oaep;
    }

    public String getEncryptedKeyId() {
        return encryptedKeyId;
    }
}
