/*
 * Wraps a JDK MessageDigest chosen by name. Instances are incremental: init must run before update
 * or finish, and finish returns the hash and resets the digest for reuse. The static digest method
 * hashes one byte array in a single call, and both paths turn an unknown algorithm into a
 * WebApiException.
 */
package ValviTec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest by name (md5, sha1, sha-224, sha-256, sha-384, sha-512).
 */
class MessageDigester {
    private final String algorithm;
    /**
     * Stays null until init, so update and finish need init first.
     */
    private MessageDigest digest;

    MessageDigester(String algorithm) {
        this.algorithm = algorithm;
    }

    void init() throws WebApiException {
        digest = instance(algorithm);
    }

    void update(byte[] data) {
        digest.update(data);
    }

    void update(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    byte[] finish() {
        return digest.digest();
    }

    /**
     * One-shot hash with a fresh instance; no state is shared with other instances.
     */
    static byte[] digest(String algorithm, byte[] data) throws WebApiException {
        return instance(algorithm).digest(data);
    }

    private static MessageDigest instance(String algorithm) throws WebApiException {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // The exception message names the algorithm that could not be found.
            throw new WebApiException("Unsupported digest algorithm: " + algorithm);
        }
    }
}
