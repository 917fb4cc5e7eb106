/*
 * Tests digest objects, looked up by name or built directly, against the standard "abc" results,
 * covering buffer and stream hashing and a pass-through mode that hashes data while handing it
 * back. The two lookup paths accept different names and throw different exception types.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class CryptoDigestTest {
    static final byte[] ABC = "abc".getBytes(StandardCharsets.US_ASCII);
    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    @Test
    void digestsByNameHashBuffersAndStreams() throws Exception {
        // "SHA1" without a hyphen is accepted here, and "SHA-256" with one.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(AbstractDigest.forName("SHA1").digest(ABC)));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(AbstractDigest.forName("MD5").digest(ABC)));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            hex(AbstractDigest.forName("SHA-256").digestStream(new ByteArrayInputStream(ABC))));
        // The default digest gives the SHA-1 result.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(DigestAlgorithm.getDefault().digest(ABC)));
        assertEquals("900150983cd24fb0d6963f7d28e17f72",
            hex(DigestAlgorithm.forName("MD5").digestStream(new ByteArrayInputStream(ABC))));
    }

    @Test
    void unknownDigestNameIsRefused() {
        CryptoException e = assertThrows(CryptoException.class, () -> AbstractDigest.forName("SHA-3"));
        assertEquals("Hash algorithm SHA-3 is not supported.", e.getMessage());
        // DigestAlgorithm refuses a name that AbstractDigest accepts, and signals it with
        // ProcessingException.
        assertThrows(ProcessingException.class, () -> DigestAlgorithm.forName("SHA-256"));
    }

    @Test
    void processChunkPassesDataOnAndKeepsTheDigest() throws Exception {
        AbstractDigest md5 = AbstractDigest.forName("MD5");
        byte[] out = new byte[3];
        // Hashes the byte at offset 1, "a", and copies it to out; processChunk then hashes "bc"
        // and returns it, so the digest covers "abc" across both calls.
        md5.updateAndCopy("xabc".getBytes(StandardCharsets.US_ASCII), 1, 1, out, 0);
        assertArrayEquals("bc".getBytes(StandardCharsets.US_ASCII), md5.processChunk("abc".getBytes(StandardCharsets.US_ASCII), 1, 2));
        // getDigest finishes the running hash, giving MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(md5.getDigest()));
    }

    @Test
    void sha224Sha512AndHmacSha224MatchPublishedVectors() throws Exception {
        assertEquals("23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7", hex(new Sha224Digest().digest(ABC)));
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a"
            + "2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", hex(new Sha512Digest().digest(ABC)));
        // RFC 4231 test case 1 uses twenty 0x0b bytes as the key.
        byte[] key = new byte[20];
        java.util.Arrays.fill(key, (byte) 0x0b);
        assertEquals("896fb1128abbdf196832107cd49df33f47b4b1169912ba4f53684b22",
            hex(new HmacSha224(key).digest("Hi There".getBytes(StandardCharsets.US_ASCII))));
        // An empty key is a key (python3 hmac.new(b'', b'Hi There', hashlib.sha224))
        assertEquals("da8f94de91d62154b55ea4e8d6eb133f6d553bcd1f1ba205b9488945",
            hex(new HmacSha224(new byte[0]).digest("Hi There".getBytes(StandardCharsets.US_ASCII))));
    }
}
