/*
 * Wraps a JDK MessageDigest chosen by name and an optional provider. compute hashes a whole buffer
 * in one call and keeps the result, which getValue then returns.
 */
package ValviTec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A hash made by the provider by name ("SHA1", "SHA-256", "MD5"...), computed by the JDK; keeps
 * the last value.
 */
public class HashAlgorithm {
    private final MessageDigest md;
    private byte[] value;

    HashAlgorithm(String name, java.security.Provider provider) throws AlgorithmException {
        // A name of the form letters "SHA" followed by digits, in any case, becomes "SHA-" plus
        // those digits: "sha256" becomes "SHA-256". Names like "SHA-256" or "MD5" pass unchanged.
        String jdkName = name.toUpperCase().matches("SHA\\d+") ? "SHA-" + name.substring(3) : name;
        try {
            md = provider == null ? MessageDigest.getInstance(jdkName) : MessageDigest.getInstance(jdkName, provider);
        } catch (NoSuchAlgorithmException e) {
            throw new AlgorithmException("Hash algorithm \"" + name + "\" is not supported.");
        }
    }

    public byte[] compute(byte[] data) {
        // digest resets the MessageDigest, so each compute starts fresh; callers get a copy of the
        // kept value.
        value = md.digest(data);
        return value.clone();
    }

    /**
     * Returns the kept array itself, which is null before the first compute.
     */
    public byte[] getValue() {
        return value;
    }

    public int getBitLength() {
        return md.getDigestLength() * 8;
    }

    /** The JDK name of the hash. */
    String getName() {
        return md.getAlgorithm();
    }
}
