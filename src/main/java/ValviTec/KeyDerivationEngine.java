/*
 * The setters store the inputs, getKeyBytes derives the key anew from them on every call, and
 * getKeyAsString formats that result. The hash id indexes HASHES, and keyDerivationAlgorithm picks
 * the method: 0 for the iterated hash, 1 for HMAC-based PBKDF2 through KeyStretcher. dispose wipes
 * the password bytes in place.
 */
package ValviTec;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Password-based key derivation (RFC 8018): PBKDF1 (iterated hash) or PBKDF2 (HMAC), with the hash
 * ids of KeyedHashSettings (HMAC-SHA1 ... MD2; PBKDF1 takes the hash under an HMAC id, PBKDF2 the
 * HMAC of a plain hash id). The key size is in bits.
 */
class KeyDerivationEngine {
    /**
     * Indexed by the hash id; ids 7 and 8 name the same digests as ids 0 and 5.
     */
    private static final String[] HASHES = {"SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "MD5",
        "RIPEMD160", "SHA-1", "MD5", "MD2"};
    boolean configuring;
    private boolean flag;
    private int hashAlgorithm;
    private int iterationCount;
    private int keySize;
    private byte[] password = new byte[0];
    private byte[] salt = new byte[0];
    private int keyDerivationAlgorithm;

    /**
     * Both arguments are ignored.
     */
    KeyDerivationEngine(Marker host, Marker listener) {
    }

    void setFlag(boolean flag) {
        this.flag = flag;
    }

    int getHashAlgorithm() {
        return hashAlgorithm;
    }

    void setHashAlgorithm(int hashAlgorithm) {
        // Only ids 0 to 9 are accepted.
        if (hashAlgorithm < 0 || hashAlgorithm >= HASHES.length) {
            throw new CodecException("The Enum value '" + hashAlgorithm + "' is invalid.");
        }
        this.hashAlgorithm = hashAlgorithm;
    }

    int getIterationCount() {
        return iterationCount;
    }

    void setIterationCount(int iterationCount) {
        this.iterationCount = iterationCount;
    }

    int getKeySize() {
        return keySize;
    }

    void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    byte[] getPassword() {
        return password;
    }

    void setPassword(byte[] password) {
        // Keeps the caller's array, not a copy, so dispose wipes that very array.
        this.password = password;
    }

    byte[] getSalt() {
        return salt;
    }

    void setSalt(byte[] salt) {
        this.salt = salt;
    }

    int getKeyDerivationAlgorithm() {
        return keyDerivationAlgorithm;
    }

    void setKeyDerivationAlgorithm(int keyDerivationAlgorithm) {
        if (keyDerivationAlgorithm != 0 && keyDerivationAlgorithm != 1) {
            throw new CodecException("The Enum value '" + keyDerivationAlgorithm + "' is invalid.");
        }
        this.keyDerivationAlgorithm = keyDerivationAlgorithm;
    }

    /** The derived key of keySize bits. */
    byte[] getKeyBytes() {
        String hash = HASHES[hashAlgorithm];
        // Converts bits to bytes, rounding down: 100 bits give 12 bytes.
        int length = keySize / 8;
        try {
            if (keyDerivationAlgorithm == 1) {
                // Builds the JDK MAC name by dropping the hyphens, so "SHA-256" becomes
                // "HmacSHA256".
                String mac = "Hmac" + hash.replace("-", "");
                return new KeyStretcher(password, salt, iterationCount).derive(mac, length);
            }
            MessageDigest md = hash.equals("RIPEMD160")
                ? MessageDigest.getInstance(hash, JceBlockCipher.extraProvider()) : MessageDigest.getInstance(hash);
            // The iterated hash cannot give more bytes than one digest holds, so SHA-1 allows at
            // most 160 bits.
            if (length > md.getDigestLength()) {
                throw new CodecException("The key size is larger than the " + hash + " hash allows for PBKDF1.");
            }
            md.update(password);
            // T1 is the hash of the password followed by the salt. digest resets the engine, so
            // each later round hashes only the previous result.
            byte[] t = md.digest(salt);
            // An iteration count of 0 or 1 leaves the single first hash.
            for (int i = 1; i < iterationCount; i++) {
                t = md.digest(t);
            }
            return Arrays.copyOf(t, length);
        } catch (CodecException e) {
            // This class's own errors pass through with their message; any other failure, such as
            // an unknown MAC, is wrapped.
            throw e;
        } catch (Exception e) {
            throw new CodecException("Could not derive the key: " + CrmException2.messageOf(e));
        }
    }

    /** The derived key as "hex" (or empty) or "base64" text. */
    String getKeyAsString(String encoding) {
        // Null, empty or "hex" all give hex text. Each call derives the key again.
        if (encoding == null || encoding.isEmpty() || encoding.equalsIgnoreCase("hex")) {
            return HexFormat.of().formatHex(getKeyBytes());
        } else if (encoding.equalsIgnoreCase("base64")) {
            return Base64.getEncoder().encodeToString(getKeyBytes());
        }
        throw new CodecException("The encoding '" + encoding + "' is not supported.");
    }

    void reset() {
        // Sets fresh empty arrays; the hash id, the counts and the sizes stay as they were set.
        password = new byte[0];
        salt = new byte[0];
    }

    void finish() {
    }

    void dispose() {
        // After reset this wipes only the new empty array.
        Arrays.fill(password, (byte) 0);
    }
}
