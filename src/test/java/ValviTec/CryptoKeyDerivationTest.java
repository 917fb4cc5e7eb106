/*
 * Tests one-time password generation and password-based key derivation against RFC vectors and the
 * JDK's PBKDF2. The OTP generator keeps mode, hash, digits, secret and counter between calls, so
 * the order of setters and counter steps decides each code. Key settings derive a key when it is
 * read, using whatever algorithm, hash, salt, iteration count and size are set at that time.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.junit.jupiter.api.Test;

class CryptoKeyDerivationTest {
    @Test
    void hotpMatchesRfc4226AndCounterSteps() {
        OtpGenerator otp = new OtpGenerator();
        otp.setModeByName("HOTP");
        // The secret is text whose ASCII bytes form the RFC 4226 key.
        otp.setSecretKey("12345678901234567890");
        otp.setDigits(6);
        assertEquals("HOTP", otp.getMode());
        // HOTP ignores the empty argument; counter 0 gives the first RFC code, and advanceCounter
        // moves to counter 1.
        assertEquals("755224", otp.computeCode(""));
        otp.advanceCounter();
        assertEquals("287082", otp.computeCode(""));
        // After setInitialCounter(9), resetCounter returns to 9, not 0, so the same code comes
        // back.
        otp.setInitialCounter(9);
        assertEquals("520489", otp.computeCode(""));
        otp.advanceCounter();
        otp.resetCounter();
        assertEquals("520489", otp.computeCode(""));
    }

    @Test
    void totpMatchesRfc6238ForEachHash() {
        OtpGenerator otp = new OtpGenerator();
        otp.setMode(OtpGenerator.TOTP);
        otp.setDigits(8);
        otp.setSecretKey("12345678901234567890");
        // For TOTP the argument is a time in seconds as text; 59 is the first RFC 6238 test time.
        assertEquals("94287082", otp.computeCode("59"));
        otp.setAlgorithm("SHA256");
        // The RFC uses a secret of the hash's own size: 20, 32 and 64 bytes.
        otp.setSecretKey("12345678901234567890123456789012");
        assertEquals("46119246", otp.computeCode("59"));
        otp.setAlgorithm("SHA512");
        otp.setSecretKey("1234567890123456789012345678901234567890123456789012345678901234");
        assertEquals("90693936", otp.computeCode("59"));
        assertEquals("TOTP", otp.getMode());
        assertThrows(OtpRuntimeException.class, () -> otp.setModeByName("SOTP"));
        assertThrows(OtpRuntimeException.class, () -> otp.setAlgorithm("MD4"));
    }

    @Test
    void pbkdf1AndPbkdf2MatchPublishedVectorsAndPbkdf1RefusesALongerKey() {
        KeyedHashSettings settings = new KeyedHashSettings();
        settings.setPasswordText("password");
        settings.setSaltText("salt");
        settings.setIterationCount(4096);
        // Key size is in bits: 160 bits gives 20 bytes, 40 hex digits.
        settings.setKeySize(160);
        assertEquals("PBKDF2", settings.getKeyDerivationAlgorithmName());
        assertEquals("4b007901b765489abead49d926f721d065a429c1", settings.getKeyAsString("hex"));
        // The lowercase name is accepted.
        settings.setKeyDerivationAlgorithmName("pbkdf1");
        settings.setHashAlgorithmName("SHA1");
        settings.setSalt(java.util.HexFormat.of().parseHex("78578E5A5D63CB06"));
        settings.setIterationCount(1000);
        settings.setKeySize(128);
        assertEquals("dc19847e05c64d2faf10ebfb4a3d2a20", settings.getKeyAsString("hex"));
        // 168 bits exceeds the 160-bit SHA-1 output, which PBKDF1 cannot extend.
        settings.setKeySize(168);
        assertTrue(assertThrows(WrappedException.class, () -> settings.getKeyAsString("hex")).getMessage().contains("larger than the SHA-1 hash allows"));
        assertThrows(WrappedException.class, () -> settings.setKeyDerivationAlgorithmName("PBKDF3"));
    }

    @Test
    void zipAesKeysComeFromPbkdf2AndAreCachedWithTheSalt() throws Exception {
        byte[] password = "password".getBytes(StandardCharsets.US_ASCII);
        byte[] salt = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        PbeKeyDeriver deriver = new PbeKeyDeriver();
        // KeyParams(32) derives 66 bytes at 1000 iterations: a 32-byte cipher key, a 32-byte MAC
        // key and a 2-byte check value, in that order.
        deriver.deriveKeys(password, salt, new KeyParams(32));
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(new PBEKeySpec("password".toCharArray(), salt, 1000, 66 * 8)).getEncoded();
        assertArrayEquals(java.util.Arrays.copyOfRange(expected, 0, 32), deriver.getCipherKey());
        assertArrayEquals(java.util.Arrays.copyOfRange(expected, 32, 64), deriver.getMacKey());
        assertArrayEquals(java.util.Arrays.copyOfRange(expected, 64, 66), deriver.getCheckValue());
        // With caching on, another 32-byte derivation reuses the earlier salt, while a 16-byte one
        // gets a new 8-byte salt.
        deriver.setUseCachedSalt(true);
        deriver.deriveKeysAuto(password, new KeyParams(32));
        assertArrayEquals(salt, deriver.getSalt());
        deriver.deriveKeysAuto(password, new KeyParams(16));
        assertEquals(8, deriver.getSalt().length);
        assertEquals(16, deriver.getCipherKey().length);
    }
}
