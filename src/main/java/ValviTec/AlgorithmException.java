/*
 * Signals an algorithm error, carrying only a message that is passed on to CryptoException.
 */
package ValviTec;

/**
 * An algorithm that cannot be made or used as asked (name, key size, mode).
 */
public class AlgorithmException extends CryptoException {
    public AlgorithmException(String message) {
        super(message);
    }
}
