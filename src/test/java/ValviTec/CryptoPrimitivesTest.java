/*
 * Tests small crypto helpers: HMAC over a supplied MessageDigest, RC4 decryption, a sieve yielding
 * primes from an arithmetic progression, and key-factory lookup by provider. HMAC takes two calls,
 * normalizeKey then computeHmac, and both receive the same digest object.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;

class CryptoPrimitivesTest {
    static byte[] hex(String s) { return HexFormat.of().parseHex(s); }
    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }
    static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }

    @Test
    void hmacSha256MatchesRfc4231ShortAndLongKeys() throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // RFC 4231 test case 1: twenty 0x0b bytes.
        byte[] key = new byte[20];
        java.util.Arrays.fill(key, (byte) 0x0b);
        assertEquals("b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7",
            hex(HmacUtil.computeHmac(sha256, HmacUtil.normalizeKey(sha256, key), ascii("Hi There"))));
        // 131 bytes is longer than SHA-256's 64-byte block, so normalizeKey must hash the key
        // first.
        byte[] longKey = new byte[131];
        java.util.Arrays.fill(longKey, (byte) 0xaa);
        assertEquals("60e431591ee0b67f0d8a26aacbf5b77f8e0bc6213728c5140546040f0ee37f54",
            hex(HmacUtil.computeHmac(sha256, HmacUtil.normalizeKey(sha256, longKey),
                ascii("Test Using Larger Than Block-Size Key - Hash Key First"))));
    }

    @Test
    void rc4MatchesPublishedVector() throws Exception {
        assertEquals("Attack at dawn", new String(Rc4Cipher.decrypt(hex("4543cb48deea40ac797757fb1333"), ascii("Secret")),
            StandardCharsets.US_ASCII));
        assertThrows(java.security.InvalidKeyException.class, () -> Rc4Cipher.decrypt(new byte[4], ascii("Key")));
    }

    @Test
    void sieveYieldsOnlyPrimesAndStopsAtLimit() throws Exception {
        // Start 1000, limit 1020, step 1: only the primes in range are returned, then null.
        ProgressionSieve sieve = new ProgressionSieve(BigInteger.valueOf(1000), BigInteger.valueOf(1020), BigInteger.ONE);
        List<Integer> got = new ArrayList<>();
        for (BigInteger v = sieve.nextValue(); v != null; v = sieve.nextValue()) got.add(v.intValue());
        assertEquals(List.of(1009, 1013, 1019), got);
        // RSA-size range: the window is capped before it is narrowed to int (offsets from python3)
        BigInteger start = BigInteger.ONE.shiftLeft(511).add(BigInteger.ONE);
        // Step 2 from an odd start keeps every candidate odd; each k is the number of steps to the
        // next prime.
        ProgressionSieve big = new ProgressionSieve(start, BigInteger.ONE.shiftLeft(512), BigInteger.TWO);
        for (int k : new int[] {17, 25, 35}) assertEquals(start.add(BigInteger.valueOf(2 * k)), big.nextValue());
    }

    @Test
    void keyFactoryComesFromTheNamedOrDefaultProvider() throws Exception {
        // An empty provider name uses the default provider, which for RSA is SunRsaSign.
        assertEquals("SunRsaSign", AsymmetricKeyHolder.getKeyFactory("RSA", "").getProvider().getName());
        assertEquals("SunEC", AsymmetricKeyHolder.getKeyFactory("EC", "SunEC").getProvider().getName());
        // An unknown provider name throws instead of falling back to the default.
        assertThrows(java.security.NoSuchProviderException.class, () -> AsymmetricKeyHolder.getKeyFactory("RSA", "None"));
    }
}
