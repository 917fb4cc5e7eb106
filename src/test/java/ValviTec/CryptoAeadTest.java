/*
 * Tests an AEAD cipher configured through setters and a public key field, then sealed with encrypt
 * and opened with decrypt. encrypt returns ciphertext and tag separately, but decrypt takes them
 * as one buffer with the tag at the end, so a round trip must join them.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class CryptoAeadTest {
    static byte[] hex(String s) { return HexFormat.of().parseHex(s); }
    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }
    /**
     * The 60-byte text is not a whole number of 16-byte blocks, so the final partial block is
     * exercised.
     */
    static final String PT = "d9313225f88406e5a55909c5aff5269a86a7a9531534f7da2e4c303d8a318a72"
        + "1c3c0c95956809532fcf0e2449a6b525b16aedf5aa0de657ba637b39";
    static final String CT = "42831ec2217774244b7221b784d0d49ce3aa212f2c02a4e035c17e2329aca12e"
        + "21d514b25466931c7d8f6a5aac84aa051ba30b396a0aac973d58e091";
    static final String TAG = "5bc94fbc3221a5db94fae95ae7121a47";

    @Test
    void aesGcmMatchesTheGcmSpecVectorWithAssociatedData() throws Exception {
        AeadCipher gcm = AeadCipher.getCipher("AES-GCM");
        gcm.key = hex("feffe9928665731c6d6a8f9467308308");
        gcm.setNonce(hex("cafebabefacedbaddecaf888"));
        gcm.setAssociatedData(hex("feedfacedeadbeeffeedfacedeadbeefabaddad2"));
        gcm.setData(hex(PT));
        AeadOutput sealed = (AeadOutput) gcm.encrypt();
        assertEquals(CT, hex(sealed.getData()));
        assertEquals(TAG, hex(sealed.getTag()));
        // Ciphertext with the tag appended, the layout decrypt expects.
        gcm.setData(hex(CT + TAG));
        assertEquals(PT, hex(gcm.decrypt().getData()));
    }

    @Test
    void tamperedDataShortTagsAndUnknownNamesFail() throws Exception {
        // No key is set, yet a 32-byte key exists after encrypt, so the default cipher makes one
        // itself.
        AeadCipher gcm = AeadCipher.defaultCipher();
        gcm.setNonce(new byte[12]);
        // Tag length is given in bits, so 96 yields a 12-byte tag.
        gcm.setTagLength(96);
        gcm.setData("secret".getBytes());
        AeadOutput sealed = (AeadOutput) gcm.encrypt();
        assertEquals(32, gcm.key.length);
        assertEquals(12, sealed.getTag().length);
        // An all-zero buffer of the right total length must fail authentication.
        byte[] bad = new byte[sealed.getData().length + 12];
        gcm.setData(bad);
        assertThrows(WebApiException.class, gcm::decrypt);
        assertThrows(WebApiException.class, () -> gcm.setTagLength(64));
        // Name lookup is case-sensitive: "AES-GCM" works but "aes-gcm" is refused.
        assertThrows(WebApiException.class, () -> AeadCipher.getCipher("aes-gcm"));
    }
}
