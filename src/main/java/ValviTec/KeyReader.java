/*
 * Reads the values one after another, from a position shared across calls.
 */
package ValviTec;

/**
 * Reads the values of an SSH-style key blob: each a 4-byte big-endian length, then the bytes.
 */
class KeyReader {
    private final byte[] data;
    private int position;

    KeyReader(byte[] data) {
        this.data = data;
    }

    byte[] readBlock() {
        // Example: 00 00 00 03 followed by three bytes returns those three bytes and moves the
        // position on by 7.
        int length = (int) ByteUtil.readLong(data, position, 4);
        byte[] block = ByteUtil.copy(data, position + 4, length);
        position += 4 + length;
        return block;
    }
}
