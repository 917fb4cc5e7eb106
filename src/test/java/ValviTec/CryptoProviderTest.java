/*
 * Exercises CryptoUtil and the key classes it signs with. It builds symmetric ciphers by name and
 * round-trips data through them, rejects unknown names, key sizes and modes, and checks random
 * bytes. It switches the global default CryptoProvider2 by provider name. It loads RSA and DSA
 * private keys from length-prefixed blobs, from field sets and from DER, and checks that
 * CryptoUtil.signData makes signatures the platform's Signature accepts. Key pairs come from
 * KeyPairGenerator, so each run has fresh keys, and the checks rest on verification rather than on
 * fixed signatures.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.*;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class CryptoProviderTest {
    static final byte[] DATA = "signed data".getBytes();
    static byte[] hex(String s) { return HexFormat.of().parseHex(s); }

    /**
     * Builds the blob that KeyReader reads: for each value, in the order given, its bytes from
     * CryptoUtil.toUnsignedBytes, preceded by their length from ByteUtil.intToBytes.
     */
    static byte[] blob(BigInteger... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BigInteger v : values) {
            byte[] b = CryptoUtil.toUnsignedBytes(v);
            out.writeBytes(ByteUtil.intToBytes(b.length));
            out.writeBytes(b);
        }
        return out.toByteArray();
    }

    /**
     * Verifies over the fixed DATA, so every signData call in this class must sign exactly DATA
     * with the digest named here.
     */
    static boolean verify(String alg, PublicKey key, byte[] signature) throws Exception {
        Signature v = Signature.getInstance(alg);
        v.initVerify(key);
        v.update(DATA);
        return v.verify(signature);
    }

    @Test
    void symmetricCiphersByNameRoundTrip() throws Exception {
        SymmetricCipher des = CryptoUtil.createSymmetricCipher("des-ecb");
        CryptoUtil.setKeyBytes(des, hex("133457799bbcdff1"));
        byte[] out = new byte[8];
        des.getCipher().updateAndCopy(hex("0123456789abcdef"), 0, 8, out, 0);
        assertEquals("85e813540f0ab405", HexFormat.of().formatHex(out));
        // Each pair is a cipher name and a key length in bytes. Keys are random, so only the round
        // trip is checked, never a fixed ciphertext.
        String[][] names = {{"3des-ede", "24"}, {"aes256", "32"}, {"cast128", "10"}, {"idea", "16"}, {"tea", "16"},
            {"xtea", "16"}, {"blowfish", "20"}, {"rc2", "16"}, {"twofish", "16"}, {"arcfour128", "16"}, {"rc4", "5"}};
        // The text is exactly 32 bytes, a multiple of both 8 and 16, so it fills whole blocks for
        // 8-byte and 16-byte block ciphers.
        byte[] text = "Thirty-two bytes of plain text!!".getBytes();
        for (String[] n : names) {
            SymmetricCipher cipher = CryptoUtil.createSymmetricCipher(n[0]);
            CryptoUtil.setKeyBytes(cipher, CryptoUtil.randomBytes(Integer.parseInt(n[1])));
            CryptoUtil.setMode(cipher, 2);
            CryptoUtil.setIterations(cipher, 16); // TEA and XTEA decrypt with the rounds they encrypt with
            byte[] sealed = cipher.getCipher().processChunk(text, 0, text.length);
            // The ciphertext must differ from the text, which catches a cipher that returns its
            // input unchanged.
            assertFalse(java.util.Arrays.equals(text, sealed), n[0]);
            // The decipher comes from the same object after encryption, so it shares the key, mode
            // and iteration count set above.
            assertArrayEquals(text, cipher.getDecipher().processChunk(sealed, 0, sealed.length), n[0]);
        }
    }

    @Test
    void unknownNamesAndRefusedKeySizesGiveTheCodesErrors() throws Exception {
        // The messages are compared word for word, so any change to their text in CryptoUtil
        // breaks this test.
        assertEquals("Symmetric algorithm \"xxtea\" is not supported.",
            assertThrows(AlgorithmException.class, () -> CryptoUtil.createSymmetricCipher("xxtea")).getMessage());
        SymmetricCipher aes = CryptoUtil.createSymmetricCipher("aes");
        // 20 bytes is 160 bits, which lies between 128 and 256 but is not a multiple of 64 (128,
        // 192 and 256 are), so AES refuses it.
        assertEquals("Invalid key size: must be a multiple of 64 bits between 128 and 256.",
            assertThrows(AlgorithmException.class, () -> CryptoUtil.setKeyBytes(aes, new byte[20])).getMessage());
        assertThrows(AlgorithmException.class, () -> CryptoUtil.setMode(aes, 5));
    }

    @Test
    void randomBytesAndDefaultProviderByName() throws Exception {
        assertEquals(32, CryptoUtil.randomBytes(32).length);
        assertFalse(java.util.Arrays.equals(CryptoUtil.randomBytes(16), CryptoUtil.randomBytes(16)));
        byte[] buf = new byte[8];
        CryptoUtil.fillRandomRange(buf, 6, 10);
        // Only the first 6 bytes are checked, and they must still be zero after the call.
        assertArrayEquals(new byte[6], java.util.Arrays.copyOf(buf, 6));
        // The default provider is global state, so the finally block resets it with an empty name;
        // afterwards the default is a DefaultCryptoProvider again.
        try {
            CryptoProvider2.setDefault("SUN");
            assertEquals("SUN", CryptoProvider2.getDefault().getProviderName());
            // With SUN as the default, a SHA1 signer reports 160 bits, the size of a SHA-1 digest.
            assertEquals(160, CryptoUtil.getBitLength(CryptoUtil.createSigner("SHA1")));
            // A failed setDefault throws error code 202 and leaves the earlier default, SUN, in
            // place.
            CrmException2 e = assertThrows(CrmException2.class, () -> CryptoProvider2.setDefault("NoSuchProvider"));
            assertEquals(202, e.getErrorCode());
            assertEquals("SUN", CryptoProvider2.getDefault().getProviderName());
        } finally {
            CryptoProvider2.setDefault("");
        }
        assertTrue(CryptoProvider2.getDefault() instanceof DefaultCryptoProvider);
    }

    @Test
    void rsaKeysLoadFromBlobsAndFieldsAndSign() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair pair = g.generateKeyPair();
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
        BigIntegerKeyParams pub = new BigIntegerKeyParams(new KeyReader(blob(k.getPublicExponent(), k.getModulus())), "pw");
        assertEquals(k.getModulus(), pub.modulus);
        assertEquals(k.getPublicExponent(), pub.publicExponent);
        // The private blob holds the private exponent, both primes and the CRT coefficient, in
        // that order, and a signature made from it must verify under the generated public key.
        KeyDecoder priv = new KeyDecoder(new KeyReader(blob(k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(),
            k.getCrtCoefficient())), "pw");
        assertTrue(verify("SHA1withRSA", pair.getPublic(), CryptoUtil.signData(priv, DATA, "SHA1")));
        // RsaPrivateKeyBuilder gets only the modulus and the private exponent, as
        // BigInteger.toByteArray output, which is two's complement and may begin with a zero sign
        // byte.
        RsaKeyParams params = new RsaKeyParams();
        params.modulus = k.getModulus().toByteArray();
        params.privateExponent = k.getPrivateExponent().toByteArray();
        RsaPrivateKeyBuilder built = new RsaPrivateKeyBuilder(params, "pw");
        assertTrue(verify("SHA256withRSA", pair.getPublic(), CryptoUtil.signData(built, DATA, "SHA-256")));
        // A three-byte zero blob cannot hold the key fields, and it is refused with error code
        // 280, the same code EncryptedDsaKey gives for bad DER below.
        CrmException2 e = assertThrows(CrmException2.class, () -> new KeyDecoder(new KeyReader(new byte[3]), "pw"));
        assertEquals(280, e.getErrorCode());
    }

    @Test
    void dsaKeysDecodeFromDerAndSign() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
        g.initialize(2048);
        KeyPair pair = g.generateKeyPair();
        DSAPublicKey pub = (DSAPublicKey) pair.getPublic();
        // Given the public key's X.509 encoding, EncryptedDsaKey exposes y as keyValue, together
        // with q.
        EncryptedDsaKey fromSpki = new EncryptedDsaKey(pub.getEncoded(), "pw");
        assertEquals(pub.getY(), fromSpki.keyValue);
        assertEquals(pub.getParams().getQ(), fromSpki.q);
        DSAParams p = pub.getParams();
        BigInteger x = ((DSAPrivateKey) pair.getPrivate()).getX();
        // Builds a DER body of four INTEGERs, p, q, g and x. Each has tag 2, then a one-byte
        // length below 128 or 0x82 followed by two length bytes. For example, a 2048-bit p gives
        // 257 bytes from toByteArray, so its length is 82 01 01.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (BigInteger v : new BigInteger[] {p.getP(), p.getQ(), p.getG(), x}) {
            byte[] b = v.toByteArray();
            body.write(2);
            body.writeBytes(b.length < 128 ? new byte[] {(byte) b.length} : new byte[] {(byte) 0x82, (byte) (b.length >> 8), (byte) b.length});
            body.writeBytes(b);
        }
        byte[] der = body.toByteArray();
        ByteArrayOutputStream seq = new ByteArrayOutputStream();
        // The outer SEQUENCE (0x30) always uses the two-byte long form, because the body for a
        // 2048-bit key is well over 255 bytes.
        seq.writeBytes(new byte[] {0x30, (byte) 0x82, (byte) (der.length >> 8), (byte) der.length});
        seq.writeBytes(der);
        EncryptedDsaKey flat = new EncryptedDsaKey(seq.toByteArray(), "pw");
        assertTrue(verify("SHA256withDSA", pub, CryptoUtil.signData(flat, DATA, "SHA-256")));
        // The bytes 04 01 00 begin with an OCTET STRING tag rather than a SEQUENCE, and they are
        // refused with code 280.
        assertEquals(280, assertThrows(CrmException2.class, () -> new EncryptedDsaKey(new byte[] {4, 1, 0}, "pw")).getErrorCode());
        // signData given an object that is not a key throws AlgorithmException, not CrmException2.
        assertThrows(AlgorithmException.class, () -> CryptoUtil.signData("not a key", DATA, "SHA1"));
    }
}
