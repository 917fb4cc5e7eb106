/*
 * Picks a JDK MessageDigest, or a Mac once a key has been set, and routes update and finishDigest
 * to whichever is active. Setting a key through setData, at construction or later, turns keyed on
 * for good and rebuilds the engine. reset rebuilds it in the current mode, dropping any bytes fed
 * so far. digestLength is refreshed on every reset, so it always matches the active engine.
 */
package ValviTec;

import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A JDK hash by name ("SHA1", "SHA224", "SHA-256", "MD5"...). With a key (the holder's data) it
 * computes the HMAC of that hash instead.
 */
public class DigestBase extends ByteValueHolder {
    private final String algorithm;
    private MessageDigest md;
    private Mac mac;
    private boolean keyed;

    public DigestBase(String algorithm, byte[] key) throws CryptoException {
        // "SHA1" and "SHA224" are the JDK's "SHA-1" and "SHA-224".
        this.algorithm = algorithm.matches("SHA\\d+") ? "SHA-" + algorithm.substring(3) : algorithm;
        // The name is normalized before the key is set, because setData calls reset, which reads
        // algorithm. SHA256 becomes SHA-256, while SHA-256 and MD5 are left as they are.
        if (key != null) {
            setData(key);
        }
        // Runs even after setData has already reset, so with a key the Mac is built again; without
        // a key this is the only build of the MessageDigest.
        reset();
    }

    @Override
    public void reset() throws CryptoException {
        try {
            if (keyed) {
                // Hyphens are removed for the Mac name: SHA-256 gives HmacSHA256, and MD5 gives
                // HmacMD5.
                mac = Mac.getInstance("Hmac" + algorithm.replace("-", ""));
                // An empty key is a key: padded with zeros to the block (RFC 2104) it is the same as
                // one zero byte, which SecretKeySpec takes where it refuses an empty array.
                mac.init(new SecretKeySpec(data.length > 0 ? data : new byte[1], mac.getAlgorithm()));
                digestLength = mac.getMacLength();
            } else {
                // MD4 is not among the JDK's digests; the Bouncy Castle provider has it.
                md = algorithm.equals("MD4") ? MessageDigest.getInstance(algorithm, JceBlockCipher.extraProvider())
                    : MessageDigest.getInstance(algorithm);
                // Cleared so that update and finishDigest, which test mac first, use the plain
                // digest.
                mac = null;
                digestLength = md.getDigestLength();
            }
        } catch (Exception e) {
            // Any failure, whether an unknown name or a rejected key, becomes the same
            // CryptoException, and the cause is dropped.
            throw new CryptoException("Hash algorithm " + algorithm + " is not supported.");
        }
    }

    @Override
    public void setData(byte[] buf) throws CryptoException {
        super.setData(buf);
        // keyed is never cleared here, so once a key is set the object stays an HMAC.
        keyed = true;
        reset();
    }

    @Override
    protected void update(byte[] buffer, int offset, int length) {
        if (mac != null) {
            mac.update(buffer, offset, length);
        } else {
            md.update(buffer, offset, length);
        }
    }

    @Override
    protected byte[] finishDigest() {
        // Both calls also reset the JDK engine, so the same object can hash a new message straight
        // away.
        return mac != null ? mac.doFinal() : md.digest();
    }
}
