/*
 * Keeps the password, salt and count as given and derives on demand. Each output block runs the
 * full iteration chain, and blocks are joined until the length is reached.
 */
package ValviTec;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBKDF2 (RFC 8018) over a JDK HMAC on the raw password bytes; HMAC-SHA1 unless named.
 */
class KeyStretcher {
    private final byte[] password;
    private final byte[] salt;
    private final int iterations;

    KeyStretcher(byte[] password, byte[] salt, int iterations) {
        this.password = password;
        this.salt = salt;
        this.iterations = iterations;
    }

    byte[] derive(int length) throws ProcessingException {
        return derive("HmacSHA1", length);
    }

    byte[] derive(String macName, int length) throws ProcessingException {
        try {
            Mac mac;
            try {
                // Falls back to the extra provider only for MACs the JDK lacks.
                mac = Mac.getInstance(macName);
            } catch (java.security.NoSuchAlgorithmException e) {
                mac = Mac.getInstance(macName, JceBlockCipher.extraProvider());
            }
            // An empty password is a valid HMAC key, which SecretKeySpec refuses.
            mac.init(password.length > 0 ? new SecretKeySpec(password, macName)
                : new SecretKeySpec(new byte[1], macName) { @Override public byte[] getEncoded() { return new byte[0]; } });
            byte[] out = new byte[length];
            int hLen = mac.getMacLength();
            // Block numbers start at 1 and each block adds hLen bytes. 40 bytes with HMAC-SHA1
            // (hLen 20) take blocks 1 and 2; 20 bytes with HMAC-SHA256 take block 1, cut to 20
            // bytes.
            for (int block = 1, pos = 0; pos < length; block++, pos += hLen) {
                mac.update(salt);
                // U1 is the MAC of the salt followed by the block number bytes. doFinal resets the
                // MAC, so every U starts fresh under the same key.
                byte[] u = mac.doFinal(ByteUtil.intToBytes(block));
                byte[] t = u.clone();
                for (int i = 1; i < iterations; i++) {
                    u = mac.doFinal(u);
                    // T is the xor of U1 through Un, so a count of 0 or 1 leaves T as U1.
                    for (int j = 0; j < hLen; j++) t[j] ^= u[j];
                }
                // The last block is cut to the bytes still needed.
                System.arraycopy(t, 0, out, pos, Math.min(hLen, length - pos));
            }
            return out;
        } catch (Exception e) {
            // Every failure, including an unknown MAC name, becomes a CryptoException.
            throw new CryptoException(CrmException2.messageOf(e));
        }
    }
}
