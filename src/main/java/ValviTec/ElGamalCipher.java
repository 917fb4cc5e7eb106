/*
 * Encrypts a short message under an ElGamal public key and recovers it with the secret x; init
 * must run first, and both calls share the key it stores. encrypt pads the message to the byte
 * length of p and returns the two values as unsigned big-endian arrays; decrypt undoes the modular
 * step and strips the padding.
 */
package ValviTec;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * ElGamal encryption with EME-PKCS1-v1_5 padding, as OpenPGP uses it: the result is the pair
 * g^k mod p, m * y^k mod p.
 */
class ElGamalCipher {
    private static final SecureRandom RANDOM = new SecureRandom();
    private ElGamalKey key;

    void init(ElGamalKey key) {
        this.key = key;
    }

    byte[][] encrypt(byte[] message) {
        int k = (key.p.bitLength() + 7) / 8;
        // The block needs three fixed bytes plus at least eight padding bytes: a 1024-bit p gives
        // k = 128, so at most 117 message bytes.
        if (message.length > k - 11) {
            throw new CrmException2(508, "Message too long for the ElGamal key.");
        }
        byte[] em = new byte[k];
        em[1] = 2;
        // Padding fills index 2 up to the zero separator at k - length - 1, and each padding byte
        // is non-zero so that decrypt can find the separator.
        for (int i = 2; i < k - message.length - 1; i++) {
            byte b;
            do {
                b = (byte) RANDOM.nextInt(256);
            } while (b == 0);
            em[i] = b;
        }
        System.arraycopy(message, 0, em, k - message.length, message.length);
        BigInteger m = new BigInteger(1, em);
        BigInteger r;
        do {
            r = new BigInteger(key.p.bitLength() - 1, RANDOM);
        } while (r.signum() == 0);
        return new byte[][] {unsigned(key.g.modPow(r, key.p)), unsigned(m.multiply(key.y.modPow(r, key.p)).mod(key.p))};
    }

    byte[] decrypt(byte[][] parts) {
        if (key.x == null) {
            throw new CrmException2(508, "The ElGamal key has no secret part.");
        }
        BigInteger a = new BigInteger(1, parts[0]);
        BigInteger b = new BigInteger(1, parts[1]);
        // Computes m = b / a^x mod p.
        BigInteger m = b.multiply(a.modPow(key.x, key.p).modInverse(key.p)).mod(key.p);
        byte[] em = unsigned(m);
        // em lacks the leading zero byte: 02, non-zero padding, 00, message
        int i = 1;
        while (em.length > 0 && em[0] == 2 && i < em.length && em[i] != 0) {
            i++;
        }
        // Fewer than eight padding bytes is rejected, since i is the index of the separator.
        if (em.length == 0 || em[0] != 2 || i >= em.length || i < 9) {
            throw new CrmException2(508, "Invalid ElGamal encrypted data.");
        }
        return java.util.Arrays.copyOfRange(em, i + 1, em.length);
    }

    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        // Drops the sign byte that toByteArray adds.
        return b[0] == 0 && b.length > 1 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }
}
