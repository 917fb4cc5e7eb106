/*
 * Passes only a message to ProcessingException, so crypto failures can be caught or declared under
 * that broader type.
 */
package ValviTec;

/**
 * Checked error of the crypto classes; a kind of ProcessingException, which the digest and cipher
 * bases declare.
 */
public class CryptoException extends ProcessingException {
    public CryptoException(String message) {
        super(message);
    }
}
