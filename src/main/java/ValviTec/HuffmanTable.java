/*
 * The constructor counts the codes of each length, works out the first code of each length the
 * deflate way, and inserts each symbol's code into a binary tree. decodeSymbol then walks that
 * tree one peeked bit at a time until it reaches a leaf.
 */
package ValviTec;

/**
 * Decoding table of a canonical deflate Huffman code (RFC 1951, 3.2.2), held as a tree of
 * HuffmanNode built from the code length of each symbol.
 */
class HuffmanTable {
    private final HuffmanNode root = new HuffmanNode(0, -1);

    /** Symbols of length 0 take no code. Lengths that overfill the code space are an error. */
    HuffmanTable(byte[] lengths) {
        int[] lengthCount = new int[16];
        for (byte length : lengths)
            lengthCount[length]++;
        // Unused symbols must not move the codes of length 1 along.
        lengthCount[0] = 0;
        int[] nextCode = new int[16];
        int code = 0;
        for (int bits = 1; bits < 16; bits++) {
            // The first code of a length is the previous length's first code plus its count,
            // doubled. Example: lengths {2,1,3,3} give first codes 0, 2 and 6 for lengths 1, 2 and
            // 3, so symbol 1 gets 0, symbol 0 gets 10, and symbols 2 and 3 get 110 and 111.
            code = (code + lengthCount[bits - 1]) << 1;
            nextCode[bits] = code;
        }
        for (int symbol = 0; symbol < lengths.length; symbol++) {
            int length = lengths[symbol];
            if (length != 0)
                insert(nextCode[length]++, length, symbol);
        }
    }

    private void insert(int code, int length, int symbol) {
        // A code that does not fit in its own bit length means the lengths overfill the code
        // space.
        if (code >= (1 << length))
            throw new CrmException2(101, "Error in file header");
        HuffmanNode node = root;
        for (int bit = length - 1; bit >= 0; bit--) {
            boolean one = ((code >> bit) & 1) != 0;
            HuffmanNode next = one ? node.right : node.left;
            if (next == null) {
                // Only the node at the last bit gets the symbol; inner nodes keep -1.
                next = new HuffmanNode(0, bit == 0 ? symbol : -1);
                if (one)
                    node.right = next;
                else
                    node.left = next;
            }
            node = next;
        }
    }

    /**
     * Reads one code, first bit first, and returns its symbol. Returns -1 and consumes nothing when
     * the input ends inside the code.
     */
    int decodeSymbol(BitInputStream reader) {
        HuffmanNode node = root;
        for (int length = 1; length < 16; length++) {
            // Peeks rather than reads, so a code cut off by the end of input leaves the stream
            // where it was.
            int bits = reader.peekBits(length);
            if (bits == -1)
                return -1;
            node = ((bits >> (length - 1)) & 1) != 0 ? node.right : node.left;
            if (node == null)
                throw new CrmException2(101, "Error in file header");
            // A leaf has no children, and only then are the bits consumed.
            if (node.left == null && node.right == null) {
                reader.skipBits(length);
                return node.symbol;
            }
        }
        // No leaf was reached within 15 bits.
        throw new CrmException2(101, "Error in file header");
    }
}
