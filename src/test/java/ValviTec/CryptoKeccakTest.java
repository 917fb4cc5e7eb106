/*
 * Tests a Keccak sponge whose variant switch chooses between the original Keccak padding and the
 * SHA-3 padding, at 512-bit and 224-bit output. Data goes in through update with offset and
 * length, and digest finishes the hash. clone copies the partial state, so one prefix can be
 * finished along two paths.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class CryptoKeccakTest {
    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }

    @Test
    void keccak512AndSha3_512() {
        // The default variant on empty input gives the Keccak-512 result.
        assertEquals("0eab42de4c3ceb9235fc91acffe746b29c29a8c366b7c60e4e67c466f36a4304"
            + "c00fa9caf9d87976ba469bcbe06713b435f091ef2769fb160cdab33d3670680e", hex(new KeccakDigest().digest()));
        KeccakDigest sha3 = new KeccakDigest();
        sha3.setVariant(2);
        sha3.update("abc".getBytes(), 0, 3);
        assertEquals("b751850b1a57168a5693cd924b6b096e08f621827444f70d884f5d0240d2712e"
            + "10e116e9192af3c91a7ec57647e3934057340b4cf408d5a56592f8274eec53f0", hex(sha3.digest()));
        // Variant 3 is refused.
        assertThrows(CrmException2.class, () -> sha3.setVariant(3));
    }

    @Test
    void sha3_512OfInputLeavingOnePadByteReadFromAnOffset() {
        byte[] data = new byte[80];
        // 71 'a' bytes at offsets 5 to 75, one byte short of the 72-byte SHA3-512 rate, so the
        // padding must fit into a single byte.
        Arrays.fill(data, 5, 76, (byte) 'a');
        KeccakDigest sha3 = new KeccakDigest();
        sha3.setVariant(2);
        // The input is split 30 + 41 from offsets 5 and 35, so buffered bytes must carry over
        // between calls.
        sha3.update(data, 5, 30);
        sha3.update(data, 35, 41);
        assertEquals("070faf98d2a8fddf8ed886408744dc06456096c2e045f26f3c7b010530e6bbb3"
            + "db535a54d636856f4e0e1e982461cb9a7e8e57ff8895cff1619af9f0e486e28c", hex(sha3.digest()));
    }

    @Test
    void keccak224AndSha3_224AlsoThroughAClone() throws Exception {
        assertEquals("f71837502ba8e10837bdd8d365adb85591895602fc552b48b7390abd", hex(new CopyableCipher().digest()));
        // 143 bytes is one short of the 144-byte SHA3-224 rate, again leaving one pad byte.
        byte[] a = new byte[143];
        Arrays.fill(a, (byte) 'a');
        CopyableCipher sha3 = new CopyableCipher();
        sha3.setVariant(2);
        sha3.update(a, 0, 100);
        // The clone is taken after 100 bytes and finishes with the remaining 43, checking that the
        // partly filled buffer is copied.
        CopyableCipher copy = (CopyableCipher) sha3.clone();
        copy.update(a, 100, 43);
        assertEquals("73b1b22b54f515f626a6abdde6af25cd4801dc6e9dc7fa3f77e1c122", hex(copy.digest()));
    }
}
