/*
 * Known-answer checks for the hash, MAC and cipher primitives that the SOAP signature and NTLM
 * code call: SHA-1 and HMAC-SHA1 through HmacUtil, one DES block through KeyLoader and its
 * weak-key tests, MD4, MD5, HMAC-MD5, and an RC4 stream through CipherSetup. Every expected value
 * is a fixed lowercase hex string, compared with output formatted by the hex helpers.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

/** The crypto the SOAP signature and NTLM code call. */
class CryptoProgramUseTest {
    /**
     * Both helpers use HexFormat.of(), which formats lowercase hex with no separators, so the
     * expected strings must be written in lowercase.
     */
    static byte[] hex(String s) { return HexFormat.of().parseHex(s); }
    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    @Test
    void soapSignatureHashesAreSha1AndHmacSha1() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(HmacUtil.hash("abc".getBytes())));
        // A 20-byte key filled with 0x0b is used for HMAC-SHA1, and the expected value is that MAC
        // over "Hi There".
        byte[] key = new byte[20];
        java.util.Arrays.fill(key, (byte) 0x0b);
        assertEquals("b617318655057264e28bc0b6fb378c8ef146be00", hex(HmacUtil.hash("Hi There".getBytes(), key)));
    }

    @Test
    void ntlmDesMd4AndRc4() throws Exception {
        KeyLoader des = new KeyLoader();
        // The iteration count and key size are set before the key bytes are loaded, and the
        // expected block below depends on this configuration.
        CryptoUtil.setIterations(des, 1);
        CryptoUtil.setKeySize(des, 2);
        CryptoUtil.setKeyBytes(des, hex("133457799bbcdff1"));
        byte[] out = new byte[24];
        // The ciphertext is written at offset 16 of a 24-byte buffer, so bytes 16 to 23 hold it;
        // in hex that is characters 32 onward, while the first 16 bytes stay zero.
        des.getCipher().updateAndCopy(hex("0123456789abcdef"), 0, 8, out, 16);
        assertEquals("85e813540f0ab405", hex(out).substring(32));
        assertTrue(KeyLoader.isWeakKey(hex("0101010101010101")));
        assertTrue(KeyLoader.isSemiWeakKey(hex("01fe01fe01fe01fe")));
        assertFalse(KeyLoader.isWeakKey(hex("133457799bbcdff1")) || KeyLoader.isSemiWeakKey(hex("133457799bbcdff1")));
        assertEquals("a448017aaf21d8525fc10ae87aa6729d", hex(new Md4Digest().digest("abc".getBytes())));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(new Md5Digest().digest("abc".getBytes())));
        byte[] key = new byte[16];
        java.util.Arrays.fill(key, (byte) 0x0b);
        assertEquals("9294727a3638bb1c13f48ef8158bfc9d", hex(new HmacMd5(key).digest("Hi There".getBytes())));
        CipherSetup rc4 = new CipherSetup();
        rc4.setKey("Secret".getBytes());
        assertEquals("45a01f645fc35b383552544b9bf5", hex(rc4.getEncryptCipher().processChunk("Attack at dawn".getBytes(), 0, 14)));
        // A decrypt cipher taken from the same setup starts its own keystream, so it can undo the
        // encryption above.
        CipherEngine sealing = rc4.getDecryptCipher();
        byte[] plain = new byte[14];
        // Decrypting in two calls, 6 bytes and then 8 bytes from offset 6, checks that one
        // CipherEngine keeps its stream position between calls; 6 + 8 = 14 covers the whole
        // message.
        sealing.updateAndCopy(hex("45a01f645fc35b383552544b9bf5"), 0, 6, plain, 0);
        sealing.updateAndCopy(hex("45a01f645fc35b383552544b9bf5"), 6, 8, plain, 6);
        assertEquals("Attack at dawn", new String(plain));
    }
}
