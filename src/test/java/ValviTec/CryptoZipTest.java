/*
 * Checks RollingHash as the key state of traditional ZIP encryption. The state is updated with
 * each password byte, then each cipher byte is XORed with nextByte and the recovered plain byte is
 * fed back through update. A decryptor must keep this order, or every later byte goes wrong.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class CryptoZipTest {
    @Test
    void zipCryptoKeystreamDecryptsAsStandardZip() {
        RollingHash keys = new RollingHash();
        for (byte b : "secret".getBytes()) keys.update(b);
        byte[] cipher = HexFormat.of().parseHex("0014283c5064788ca0b4");
        byte[] plain = new byte[cipher.length];
        for (int i = 0; i < cipher.length; i++) {
            plain[i] = (byte) (cipher[i] ^ keys.nextByte());
            keys.update(plain[i]);
        }
        assertEquals("c85b27e74b7308763966", HexFormat.of().formatHex(plain));
    }
}
