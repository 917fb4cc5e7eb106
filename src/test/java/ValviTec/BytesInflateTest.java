/*
 * Tests the raw-deflate decoding pieces against output from the JDK's Deflater: the bit reader,
 * the dynamic-header reader with the literal/length table it builds, and a hand-built HuffmanNode
 * tree. Each test compresses known text, gives the bytes to a BitInputStream, and reads fields in
 * stream order. The caller consumes the three block-header bits before the block decoder reads its
 * header.
 */
package ValviTec;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;
import org.junit.jupiter.api.Test;

class BytesInflateTest {

    private static byte[] deflate(byte[] data, int level) {
        // Passing true for nowrap gives raw deflate with no zlib header or checksum, so the first
        // bits read are the block header itself.
        Deflater d = new Deflater(level, true);
        d.setInput(data);
        d.finish();
        // Only one deflate call is made, so the buffer must hold the whole stream; twice the input
        // plus 64 covers stored, uncompressible output too.
        byte[] buf = new byte[data.length * 2 + 64];
        int n = d.deflate(buf);
        d.end();
        return Arrays.copyOf(buf, n);
    }

    /** Words in a seeded random order, so the text compresses into a dynamic block. */
    private static byte[] words(long seed, int count) {
        String[] vocabulary = "alpha beta gamma delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron pi rho sigma tau".split(" ");
        java.util.Random random = new java.util.Random(seed);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
            sb.append(vocabulary[random.nextInt(vocabulary.length)]).append(i % 9 == 8 ? ".\n" : " ");
        return sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Reads the block type, the dynamic header, then the leading literals until the first match. */
    private static void checkDynamicBlock(byte[] text) {
        byte[] z = deflate(text, 9);
        BitInputStream in = new BitInputStream();
        in.setInput(z, 0, z.length);
        // The first bit is the final-block flag; these texts are expected to compress into one
        // final block.
        assertEquals(1, in.readBits(1));
        assertEquals(2, in.readBits(2));                    // dynamic Huffman block
        InflateBlockDecoder decoder = new InflateBlockDecoder();
        decoder.readDynamicHeader(in);
        HuffmanTable literals = decoder.getLiteralTable();
        int i = 0;
        // Symbols below 256 are literal bytes, so each must equal the next text byte; the loop
        // stops at the first length code, 256 or above.
        for (int symbol; (symbol = literals.decodeSymbol(in)) < 256; i++)
            assertEquals(text[i] & 0xFF, symbol);
        assertTrue(i >= 10, "literals before the first match: " + i);
    }

    @Test
    void decodesDynamicHeaderOfJdkDeflate() {
        checkDynamicBlock(words(1, 400));
        checkDynamicBlock(words(2, 3000));
    }

    @Test
    void truncatedHeaderFailsThenResumes() {
        byte[] text = words(3, 400);
        byte[] z = deflate(text, 9);
        BitInputStream in = new BitInputStream();
        // Only the first two compressed bytes are supplied, so reading the dynamic header runs out
        // of input partway.
        in.setInput(z, 0, 2);
        // The three block-header bits are consumed here by hand, as the decoder expects.
        in.readBits(3);
        InflateBlockDecoder decoder = new InflateBlockDecoder();
        CrmException2 e = assertThrows(CrmException2.class, () -> decoder.readDynamicHeader(in));
        assertEquals(130, e.getErrorCode());
        // The remaining bytes are supplied from offset 2, and the header read is called again; its
        // success shows the failed call left the reader and decoder able to retry.
        in.setInput(z, 2, z.length - 2);
        decoder.readDynamicHeader(in);
        assertEquals(text[0], decoder.getLiteralTable().decodeSymbol(in));
    }

    @Test
    void storedBlockIsCopiedAligned() {
        byte[] text = "stored, not compressed".getBytes(StandardCharsets.US_ASCII);
        byte[] z = deflate(text, Deflater.NO_COMPRESSION);
        BitInputStream in = new BitInputStream();
        in.setInput(z, 0, z.length);
        // With NO_COMPRESSION the three header bits are final flag 1 and block type 0, which read
        // together give the value 1.
        assertEquals(1, in.readBits(3));                    // final stored block
        // Stored data starts on a byte boundary, so the rest of the first byte is dropped before
        // LEN.
        in.alignToByte();
        int len = in.readBits(16);
        // NLEN is LEN's ones' complement in 16 bits: the text is 23 bytes, so LEN is 0x0017 and
        // NLEN is 0xFFE8.
        assertEquals(~len & 0xFFFF, in.readBits(16));
        byte[] out = new byte[len];
        assertEquals(len, in.readBytes(out, 0, len));
        assertArrayEquals(text, out);
    }

    @Test
    void huffmanNodeGivesLeafDepths() {
        // Leaves take (weight, symbol) and inner nodes take (left, right), so symbol 0 is one
        // level down, symbol 1 two, and symbols 2 and 3 three, giving the lengths expected below.
        HuffmanNode tree = new HuffmanNode(new HuffmanNode(5, 0),
                new HuffmanNode(new HuffmanNode(2, 1), new HuffmanNode(new HuffmanNode(1, 2), new HuffmanNode(1, 3))));
        byte[] lengths = new byte[4];
        tree.writeCodes(lengths, 0);
        assertArrayEquals(new byte[] {1, 2, 3, 3}, lengths);
        // An inner node's weight is the sum of its leaves: 5 + 2 + 1 + 1 = 9.
        assertEquals(9, tree.weight);
    }
}
