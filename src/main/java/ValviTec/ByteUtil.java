/*
 * Static byte helpers. writeLong and readLong are the big-endian pair that the block ciphers use
 * for words, so they must stay exact inverses.
 */
package ValviTec;

import java.nio.charset.StandardCharsets;

/**
 * Static helpers on byte arrays: copies, fixed-size big-endian numbers and a one-char-per-byte
 * display form.
 */
class ByteUtil {

    static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }

    static byte[] copy(byte[] data, int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }

    static byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        // Four bytes, most significant first: 258 gives 00 00 01 02.
        writeLong(value, result, 0, 4);
        return result;
    }

    /** Writes the low size bytes of value at offset, most significant byte first. */
    static void writeLong(long value, byte[] buffer, int offset, int size) {
        for (int i = size - 1; i >= 0; i--) {
            buffer[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    /**
     * Reads size bytes, most significant first, so 01 02 gives 258. Sizes under 8 always give a
     * non-negative value.
     */
    static long readLong(byte[] buffer, int offset, int size) {
        long value = 0;
        for (int i = 0; i < size; i++)
            value = (value << 8) | (buffer[offset + i] & 0xFF);
        return value;
    }

    static String toDisplayString(byte[] data, int offset, int length) {
        // ISO-8859-1 maps each byte to the char with the same value, so no byte is lost or
        // replaced.
        return new String(data, offset, length, StandardCharsets.ISO_8859_1);
    }
}
