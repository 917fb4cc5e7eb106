/*
 * Walks a DER byte array with one cursor, position. Each header read also records the tag, so
 * tag() reports the element last read. enterSequence reads only the header and leaves position at
 * the SEQUENCE's first member, while readBytes and skipElement move past a whole element.
 */
package ValviTec;

/**
 * Reads DER elements one after another: tag, length (short or long form) and contents.
 */
class DerReader {
    private final byte[] data;
    private int position;
    private int tag;

    DerReader(byte[] data) {
        this.data = data;
    }

    /** The tag of the element last read. */
    int tag() {
        return tag;
    }

    /** Steps into the SEQUENCE at the current position. */
    void enterSequence() throws CryptoException {
        int start = position;
        readHeader();
        if (tag != 0x30) {
            // position is put back, so a caller that catches this can read the same element
            // another way.
            position = start;
            throw new CryptoException("A DER SEQUENCE was expected.");
        }
    }

    /** Reads the next element and returns its contents. */
    byte[] readBytes() throws CryptoException {
        int length = readHeader();
        byte[] contents = ByteUtil.copy(data, position, length);
        position += length;
        return contents;
    }

    void skipElement() throws CryptoException {
        readBytes();
    }

    private int readHeader() throws CryptoException {
        if (position + 2 > data.length) {
            throw new CryptoException("The DER data ended early.");
        }
        // The tag and the first length byte are always read, which is why at least two bytes must
        // remain.
        tag = data[position++] & 0xff;
        int length = data[position++] & 0xff;
        if (length > 0x80) {
            // In long form the low bits count the big-endian length bytes that follow: 82 01 00
            // gives a count of 2 and a length of 256.
            int count = length & 0x7f;
            length = (int) ByteUtil.readLong(data, position, count);
            position += count;
        }
        // A length that overflows int and turns negative, or one that runs past the array, is
        // rejected before any content is read.
        if (length < 0 || position + length > data.length) {
            throw new CryptoException("The DER data ended early.");
        }
        return length;
    }
}
