/*
 * Checks PublicKeyEncSessionKeyPacket on real gpg output and on generated keys. load parses a
 * packet, and decryptSessionKey recovers the symmetric algorithm and the session key with a
 * private key. The setters, encryptSessionKey and getEncoded build a packet that loads back to the
 * same key. The RSA key is read as MPIs out of an exported secret subkey packet, and the ElGamal
 * keys are made fresh on each run. Failures raise a CrmException2 with a code.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class PkiPgpTest {
    /**
     * The read offset shared by mpi calls; gpgKey resets it before reading.
     */
    private int pos;

    private BigInteger mpi(byte[] b) {
        // An MPI starts with a two-byte bit count, rounded up to whole bytes: 2047 and 2048 bits
        // both give 256.
        int n = ((((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff)) + 7) / 8;
        BigInteger v = new BigInteger(1, Arrays.copyOfRange(b, pos + 2, pos + 2 + n));
        pos += 2 + n;
        return v;
    }

    /** The RSA key of the unprotected secret subkey packet gpg exported. */
    private RsaKey gpgKey() throws Exception {
        byte[] sk = PkiBerCodecTest.data("pgp-subkey.bin");
        pos = 3 + 1 + 4 + 1; // header, version, creation time, algorithm
        RsaKey key = new RsaKey();
        key.modulus = mpi(sk);
        key.publicExponent = mpi(sk);
        pos++; // no passphrase protection
        key.privateExponent = mpi(sk);
        return key;
    }

    @Test
    void readsGpgPacketAndDecryptsItsSessionKeyThenWritesItAgain() throws Exception {
        byte[] msg = PkiBerCodecTest.data("pgp-msg.gpg");
        RsaKey key = gpgKey();
        PublicKeyEncSessionKeyPacket packet = new PublicKeyEncSessionKeyPacket();
        // Two header bytes plus the one-byte length in msg[1] cover exactly the first packet.
        packet.load(Arrays.copyOf(msg, 2 + (msg[1] & 0xff)));
        assertEquals("1ad14cf0cc49e3d4", new BigInteger(1, packet.getMpi1()).toString(16));
        packet.decryptSessionKey(key);
        // as gpg --show-session-key gives it
        assertEquals(9, packet.getSymmetricAlgorithm());
        assertEquals("73faf6c40ab9bf38d5d81460f4be06c1b082b69c4ae7b0ab59920887d74315a",
                new BigInteger(1, packet.getSessionKey()).toString(16));

        PublicKeyEncSessionKeyPacket out = new PublicKeyEncSessionKeyPacket();
        // Rebuilt from the loaded packet's getters; the decrypted key must survive a full encrypt,
        // encode, load and decrypt cycle.
        out.setMpi1(packet.getMpi1(), 8);
        out.setSymmetricAlgorithm((byte) 9);
        out.setSessionKey(packet.getSessionKey(), packet.getSessionKeyLength());
        out.encryptSessionKey(key);
        PublicKeyEncSessionKeyPacket back = new PublicKeyEncSessionKeyPacket();
        back.load(out.getEncoded());
        back.decryptSessionKey(key);
        assertArrayEquals(packet.getSessionKey(), back.getSessionKey());
        assertTrue(back.toString().contains("AES256"));
    }

    @Test
    void elGamalSessionKeyRoundTrip() throws Exception {
        SecureRandom random = new SecureRandom();
        BigInteger p = BigInteger.probablePrime(512, random);
        BigInteger g = BigInteger.valueOf(5);
        BigInteger x = new BigInteger(256, random);
        // The public value is g^x mod p, so x decrypts what the public part encrypts.
        ElGamalKey key = new ElGamalKey(p, g, g.modPow(x, p), x);
        PublicKeyEncSessionKeyPacket packet = new PublicKeyEncSessionKeyPacket();
        packet.setPublicKeyAlgorithm(16);
        packet.setSymmetricAlgorithm((byte) 7);
        packet.setSessionKey(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, 16);
        packet.encryptSessionKey(key);
        PublicKeyEncSessionKeyPacket back = new PublicKeyEncSessionKeyPacket();
        back.load(packet.getEncoded());
        back.decryptSessionKey(key);
        assertEquals(7, back.getSymmetricAlgorithm());
        assertArrayEquals(packet.getSessionKey(), back.getSessionKey());
    }

    @Test
    void wrongKeysAndMalformedPacketsGiveCodedErrors() throws Exception {
        SecureRandom random = new SecureRandom();
        BigInteger p = BigInteger.probablePrime(512, random);
        ElGamalKey elGamal = new ElGamalKey(p, BigInteger.TWO, BigInteger.TWO.modPow(BigInteger.TEN, p), BigInteger.TEN);
        PublicKeyEncSessionKeyPacket packet = new PublicKeyEncSessionKeyPacket();
        packet.setSessionKey(new byte[16], 16);
        // No public key algorithm is set on this packet, and encrypting with the ElGamal key fails
        // with 508.
        assertEquals(508, assertThrows(CrmException2.class, () -> packet.encryptSessionKey(elGamal)).getErrorCode());
        // With no encrypted data built, getEncoded fails.
        assertEquals(113, assertThrows(CrmException2.class, packet::getEncoded).getErrorCode());

        byte[] msg = PkiBerCodecTest.data("pgp-msg.gpg");
        byte[] first = Arrays.copyOf(msg, 2 + (msg[1] & 0xff));
        first[2] = 4;
        PublicKeyEncSessionKeyPacket v4 = new PublicKeyEncSessionKeyPacket();
        v4.load(first);
        // load accepts the changed version byte; only getVersion raises 108.
        assertEquals(108, assertThrows(CrmException2.class, v4::getVersion).getErrorCode());

        // a flipped bit in the encrypted key fails the padding or the checksum
        first[2] = 3;
        first[first.length - 1] ^= 1;
        PublicKeyEncSessionKeyPacket bad = new PublicKeyEncSessionKeyPacket();
        bad.load(first);
        int code = assertThrows(CrmException2.class, () -> bad.decryptSessionKey(gpgKey())).getErrorCode();
        // Which check fails first depends on where the flipped bit lands after decryption, so
        // either code is accepted.
        assertTrue(code == 508 || code == 130, "code " + code);
    }
}
