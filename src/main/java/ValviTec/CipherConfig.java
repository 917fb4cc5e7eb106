/*
 * Declares the settings an XML encryption cipher exposes: algorithm, key name, key value and
 * enabled flag can be set and read, while OAEP and the EncryptedKey id are read only.
 */
package ValviTec;

/**
 * Cipher settings of XML encryption: the algorithm, key name and value, and how the key is
 * wrapped (OAEP, and the id of a separate EncryptedKey).
 */
interface CipherConfig {
    void setPart(String value, int disposition, String partId);

    void setMode(String mode);

    String getAlgorithm();

    void setEnabled(boolean enabled);

    boolean isEnabled();

    void setKeyName(String name);

    String getKeyName();

    void setKeyValue(String value);

    String getKeyValue();

    boolean isOaep();

    String getEncryptedKeyId();
}
