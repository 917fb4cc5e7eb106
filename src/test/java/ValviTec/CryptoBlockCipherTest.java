/*
 * Checks a set of block cipher engine and spec classes by encrypting or decrypting known vectors
 * and by comparing with the JDK Cipher for the same algorithm, mode and padding, in both
 * directions. Engines are built from a key, an IV (null for ECB), a mode code and a padding code
 * from the constants below; the spec classes carry key, iv, mode and padding fields and hand out
 * encryptors and decryptors.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class CryptoBlockCipherTest {
    /**
     * Mode and padding codes passed to the engine constructors and stored in the specs' mode and
     * padding fields.
     */
    static final int ECB = 1, CBC = 2, CFB = 3, OFB = 4, PAD = 1, NOPAD = 2;
    static byte[] hex(String s) { return HexFormat.of().parseHex(s); }
    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }
    static final byte[] IV8 = hex("0123456789abcdef");
    /**
     * 21 bytes is not a multiple of 8 or 16, so padded modes must add bytes and unpadded feedback
     * modes must handle a short last block.
     */
    static final byte[] TEXT = "Twenty-one bytes long".getBytes();
    /** A decryptor used as the CipherEngine it is returned as. */
    static byte[] run(CipherEngine e, byte[] data) throws Exception { return e.processChunk(data, 0, data.length); }

    /** The JDK's result for the same cipher, mode and padding. */
    static byte[] jdk(String alg, String mode, String pad, byte[] key, byte[] iv, byte[] data, boolean enc) throws Exception {
        // The transformation string is algorithm/mode/padding; ECB is initialised without an IV.
        Cipher c = Cipher.getInstance(alg + "/" + mode + "/" + pad);
        int op = enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (mode.equals("ECB")) c.init(op, new SecretKeySpec(key, alg));
        else c.init(op, new SecretKeySpec(key, alg), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    @Test
    void singleDesEnginesMatchTheFipsVector() throws Exception {
        byte[] key = hex("133457799bbcdff1");
        // Several engine classes are held to the same key, plaintext and ciphertext, in both
        // directions.
        assertEquals("85e813540f0ab405", hex(new IntKeyCipherBlock(key, null, ECB, NOPAD).encrypt(hex("0123456789abcdef"))));
        assertEquals("0123456789abcdef", hex(new AesCipher(key, null, ECB, NOPAD).decrypt(hex("85e813540f0ab405"))));
        assertEquals("0123456789abcdef", hex(new IntKeyCipherBlock(key, null, ECB, NOPAD).decrypt(hex("85e813540f0ab405"))));
        assertEquals("0123456789abcdef", hex(new IntKeyCipherMode(key, null, ECB, NOPAD).decrypt(hex("85e813540f0ab405"))));
        byte[] ofb = jdk("DES", "OFB", "NoPadding", key, IV8, TEXT, true);
        // OFB without padding keeps the 21-byte length; one class must decrypt what the JDK
        // produced and another must reproduce it.
        assertArrayEquals(TEXT, new IntKeyCipherMode(key, IV8, OFB, NOPAD).decrypt(ofb));
        assertArrayEquals(ofb, new IntKeyCipherBlock(key, IV8, OFB, NOPAD).encrypt(TEXT));
    }

    @Test
    void tripleDesSpecEncryptsAndDecryptsWithParityFixedKeys() throws Exception {
        BlockCipherSpec spec = new BlockCipherSpec();
        spec.setKey(hex("0023456789abcdef23456789abcdef01456789abcdef0123"));
        // setKey stores an adjusted copy: the first byte 00 comes back as 01 with the rest
        // unchanged, and that stored key is what the JDK reference is given.
        assertEquals("0123456789abcdef23456789abcdef01456789abcdef0123", hex(spec.key));
        spec.mode = CBC;
        byte[] expected = jdk("DESede", "CBC", "PKCS5Padding", spec.key, IV8, TEXT, true);
        assertArrayEquals(expected, ((BlockCipherBase) spec.createEncryptor(spec.key, IV8)).encrypt(TEXT));
        assertArrayEquals(TEXT, run(spec.createDecryptor(spec.key, IV8), expected));
        // 8 bytes is 64 bits, below the 128-bit minimum, so the key is refused with this exact
        // message.
        AlgorithmException e = assertThrows(AlgorithmException.class, () -> spec.setKey(new byte[8]));
        assertEquals("Invalid key size: must be a multiple of 64 bits between 128 and 192.", e.getMessage());
    }

    @Test
    void tripleDesTwinsDecryptInFeedbackModesAndTwoKeyForm() throws Exception {
        byte[] key3 = hex("0123456789abcdef23456789abcdef01456789abcdef0123");
        byte[] cfb = jdk("DESede", "CFB", "NoPadding", key3, IV8, TEXT, true);
        assertArrayEquals(TEXT, new TripleDesCipher(key3, IV8, CFB, NOPAD).decrypt(cfb));
        assertArrayEquals(TEXT, new DesEdeCbcCipher(key3, IV8, CFB, NOPAD).decrypt(cfb));
        assertArrayEquals(cfb, new DesEdeCipher(key3, IV8, CFB, NOPAD).encrypt(TEXT));
        byte[] key2 = hex("0123456789abcdef23456789abcdef01");
        // The 16-byte key followed by its own first 8 bytes, so the two-key form must act as three
        // keys whose third equals the first.
        byte[] asThreeKeys = hex("0123456789abcdef23456789abcdef010123456789abcdef");
        byte[] ecb = jdk("DESede", "ECB", "PKCS5Padding", asThreeKeys, null, TEXT, true);
        assertArrayEquals(ecb, new DesEdeCipher(key2, null, ECB, PAD).encrypt(TEXT));
        assertArrayEquals(TEXT, new TripleDesCipher(key2, null, ECB, PAD).decrypt(ecb));
    }

    @Test
    void aesSuiteMatchesFips197AndChainsWithPadding() throws Exception {
        KeyedBlockCipherSuite suite = new KeyedBlockCipherSuite();
        byte[] key = hex("000102030405060708090a0b0c0d0e0f");
        suite.padding = NOPAD;
        assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a",
            hex(((BlockCipherBase) suite.createEncryptor(key, null)).encrypt(hex("00112233445566778899aabbccddeeff"))));
        assertEquals("00112233445566778899aabbccddeeff",
            hex(run(suite.createDecryptor(key, null), hex("69c4e0d86a7b0430d8cdb78070b4c55a"))));
        suite.padding = PAD;
        suite.mode = CBC;
        suite.generateKey();
        suite.generateIv();
        // A generated key is 32 bytes long.
        assertEquals(32, suite.key.length);
        byte[] expected = jdk("AES", "CBC", "PKCS5Padding", suite.key, suite.iv, TEXT, true);
        assertArrayEquals(expected, ((BlockCipherBase) suite.createEncryptor(suite.key, suite.iv)).encrypt(TEXT));
        assertArrayEquals(TEXT, run(suite.createDecryptor(suite.key, suite.iv), expected));
        // The 21-byte plaintext is not a whole number of blocks, so decrypting it as ciphertext
        // must fail.
        assertThrows(CryptoException.class, () -> run(suite.createDecryptor(suite.key, suite.iv), TEXT));
    }

    @Test
    void castEnginesMatchRfc2144WithTwelveAndSixteenRounds() throws Exception {
        String[][] vectors = {{"0123456712345678234567893456789a", "238b4fe5847e44b2"},
            {"01234567123456782345", "eb6a711a2c02271b"}};
        for (String[] v : vectors) {
            byte[] key = hex(v[0]);
            assertEquals(v[1], hex(new CipherModeAdapter(key, null, ECB, NOPAD).encrypt(hex("0123456789abcdef"))));
            // A 16-byte and a 10-byte key each give their own vector, checked across three
            // classes.
            assertEquals(v[1], hex(new KeyedBlockMode(key, null, ECB, NOPAD).encrypt(hex("0123456789abcdef"))));
            assertEquals("0123456789abcdef", hex(new BlockDecryptor(key, null, ECB, NOPAD).decrypt(hex(v[1]))));
        }
    }

    @Test
    void castSpecsAndFeedbackStreamsRoundTrip() throws Exception {
        byte[] key = hex("0123456712345678234567893456789a");
        // OFB: the first keystream block is E(IV), the RFC 2144 vector when IV is its plaintext.
        byte[] ofb = new CipherStream(key, IV8, OFB, NOPAD).encrypt(new byte[8]);
        assertEquals("238b4fe5847e44b2", hex(ofb));
        byte[] cfb = new RoundKeyCipher(key, IV8, CFB, NOPAD).encrypt(TEXT);
        // CFB output of one class must be decrypted by another.
        assertArrayEquals(TEXT, new KeyedBlockMode(key, IV8, CFB, NOPAD).decrypt(cfb));
        for (BaseCipherSpec spec : new BaseCipherSpec[] {new AesGcmKeyParams(), new BlockCipherSpec2()}) {
            spec.generateKey();
            spec.generateIv();
            spec.mode = CBC;
            byte[] c = ((BlockCipherBase) spec.createEncryptor(spec.key, spec.iv)).encrypt(TEXT);
            // The 21-byte text padded in CBC comes out as 24 bytes, three 8-byte blocks.
            assertEquals(24, c.length);
            assertArrayEquals(TEXT, run(spec.createDecryptor(spec.key, spec.iv), c));
        }
        // A 4-byte key is refused.
        assertThrows(AlgorithmException.class, () -> new AesGcmKeyParams().setKey(new byte[4]));
    }

    @Test
    void ideaTeaXteaAndBlowfishMatchPublishedVectors() throws Exception {
        byte[] ideaKey = hex("00010002000300040005000600070008");
        CryptoStream idea = new CryptoStream(ideaKey, null, ECB, NOPAD);
        assertEquals("11fbed2b01986de5", hex(idea.encrypt(hex("0000000100020003"))));
        assertEquals("0000000100020003", hex(idea.decrypt(hex("11fbed2b01986de5"))));
        assertEquals("41ea3a0a94baa940", hex(new CipherBlockStream(new byte[16], null, ECB, NOPAD, 32, 0).encrypt(new byte[8])));
        assertEquals("dee9d4d8f7131ed9", hex(new CipherBlockStream(new byte[16], null, ECB, NOPAD, 32, 1).encrypt(new byte[8])));
        byte[] bfKey = hex("0123456789abcdef");
        assertArrayEquals(jdk("Blowfish", "CBC", "PKCS5Padding", bfKey, IV8, TEXT, true),
            new EncryptingStream(bfKey, IV8, ECB, NOPAD).encrypt(TEXT));
        // Only the first 8 bytes of the output, 16 hex digits, are compared.
        assertEquals("4ef997456198dd78", hex(new EncryptingStream(new byte[8], null, ECB, NOPAD).encrypt(new byte[8])).substring(0, 16));
    }
}
