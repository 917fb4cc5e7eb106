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
        otp.setSecretKey("12345678901234567890");
        otp.setDigits(6);
        assertEquals("HOTP", otp.getMode());
        assertEquals("755224", otp.computeCode(""));
        otp.advanceCounter();
        assertEquals("287082", otp.computeCode(""));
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
        assertEquals("94287082", otp.computeCode("59"));
        assertEquals("07081804", otp.computeCode("1111111109"));
        otp.setAlgorithm("SHA256");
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
    void zipAesKeysComeFromPbkdf2AndAreCachedWithTheSalt() throws Exception {
        byte[] password = "password".getBytes(StandardCharsets.US_ASCII);
        byte[] salt = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        PbeKeyDeriver deriver = new PbeKeyDeriver();
        deriver.deriveKeys(password, salt, new KeyParams(32));
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(new PBEKeySpec("password".toCharArray(), salt, 1000, 66 * 8)).getEncoded();
        assertArrayEquals(java.util.Arrays.copyOfRange(expected, 0, 32), deriver.getCipherKey());
        assertArrayEquals(java.util.Arrays.copyOfRange(expected, 32, 64), deriver.getMacKey());
        assertArrayEquals(java.util.Arrays.copyOfRange(expected, 64, 66), deriver.getCheckValue());
        deriver.setUseCachedSalt(true);
        deriver.deriveKeysAuto(password, new KeyParams(32));
        assertArrayEquals(salt, deriver.getSalt());
        deriver.deriveKeysAuto(password, new KeyParams(16));
        assertEquals(8, deriver.getSalt().length);
        assertEquals(16, deriver.getCipherKey().length);
    }
}
