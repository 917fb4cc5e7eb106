/*
 * Computes a SHA-1, SHA-256 or SHA-512 digest of the data fed through update. The MessageDigest is
 * created on first use, and the result is stored when last is set. After a final update the engine
 * is dropped, so the next update starts a new message with the same algorithm. setAlgorithm also
 * drops any message in progress. getDigest returns the last completed result, or an empty array
 * before the first one.
 */
package ValviTec;

import java.security.MessageDigest;

/**
 * A message digest fed in parts: algorithm 0 is SHA-1, 2 SHA-256, 4 SHA-512; update with last set
 * completes it for getDigest. A keyed digest needs a key, which this engine is not given.
 */
class DigestEngine {
    private String algorithm = "SHA-1";
    private boolean keyed = false;
    private MessageDigest digest;
    private byte[] result = CommonConstants.EMPTY_BYTES;

    /**
     * The arguments are not used.
     */
    DigestEngine(Object listener, Object context) {
    }

    void setKeyed(boolean keyed) {
        this.keyed = keyed;
    }

    void setAlgorithm(int id) {
        // Ids 1 and 3, any id above 4 and any negative id give null and are rejected below.
        algorithm = id == 0 ? "SHA-1" : id == 2 ? "SHA-256" : id == 4 ? "SHA-512" : null;
        if (algorithm == null) {
            throw new CrmException2(602, "The hash algorithm " + id + " is not supported.");
        }
        // Drops a partly fed digest, so bytes given before the change are not mixed into the new
        // algorithm.
        digest = null;
    }

    void update(byte[] data, boolean last) {
        if (keyed) {
            // With keyed set every update fails, since no key can be supplied.
            throw new CrmException2(611, "A keyed digest needs a key.");
        }
        try {
            if (digest == null) {
                // Created lazily, so setAlgorithm only has to clear it.
                digest = MessageDigest.getInstance(algorithm);
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new CrmException2(e, 602, "The hash algorithm " + algorithm + " is not supported.");
        }
        digest.update(data);
        if (last) {
            result = digest.digest();
            // The next update begins a fresh digest; result keeps its value until then.
            digest = null;
        }
    }

    byte[] getDigest() {
        return result;
    }
}
