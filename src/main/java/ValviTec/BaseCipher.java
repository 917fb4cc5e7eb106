/*
 * Declares ciphers that work on a whole message, either on the stored key and data or on a key and
 * data passed for one call, each returning a BlockOutput.
 */
package ValviTec;

/**
 * Base of the whole-message ciphers: the key and the data they work on.
 */
public abstract class BaseCipher {
    protected byte[] key;
    protected byte[] data;

    public abstract void generateKey() throws WebApiException;

    public abstract void setData(byte[] data);

    public abstract BlockOutput encrypt() throws WebApiException;

    public abstract BlockOutput decrypt() throws WebApiException;

    public abstract BlockOutput encrypt(byte[] key, byte[] data) throws WebApiException;

    public abstract BlockOutput decrypt(byte[] key, byte[] data) throws WebApiException;
}
