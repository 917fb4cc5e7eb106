package ValviTec;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * DSA signature (FIPS 186: DER SEQUENCE of r and s) of a digest with the key's private value.
 * The JDK signs only 20-byte raw digests, so the two modular steps are done here.
 */
public class DsaSigner extends ConnectorBase {
    private DsaKey key;

    public void setKey(DsaKey key) {
        this.key = key;
    }

    public byte[] sign(byte[] digest, String algorithm) throws AlgorithmException {
        BigInteger q = key.q;
        // The leftmost bits of the digest, as many as q has.
        BigInteger z = new BigInteger(1, digest);
        if (digest.length * 8 > q.bitLength()) {
            z = z.shiftRight(digest.length * 8 - q.bitLength());
        }
        SecureRandom random = new SecureRandom();
        BigInteger r;
        BigInteger s;
        do {
            BigInteger k;
            do {
                k = new BigInteger(q.bitLength(), random);
            } while (k.signum() == 0 || k.compareTo(q) >= 0);
            r = key.g.modPow(k, key.p).mod(q);
            s = k.modInverse(q).multiply(z.add(key.keyValue.multiply(r))).mod(q);
        } while (r.signum() == 0 || s.signum() == 0);
        byte[] body = concat(derInteger(r), derInteger(s));
        return concat(new byte[] {0x30, (byte) body.length}, body);
    }

    private static byte[] derInteger(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return concat(new byte[] {0x02, (byte) bytes.length}, bytes);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(a);
        out.writeBytes(b);
        return out.toByteArray();
    }
}
