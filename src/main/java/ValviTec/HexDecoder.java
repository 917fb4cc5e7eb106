/*
 * Turns two hex characters into one byte: "ff" parses to 255 and the cast makes it -1, while
 * non-hex text throws NumberFormatException.
 */
package ValviTec;

/**
 * Decoding of hexadecimal text held as bytes.
 */
class HexDecoder {
    /** The byte written by the two hex digits at offset. */
    static byte decodeByte(byte[] text, int offset) {
        return (byte) Integer.parseInt(new String(text, offset, 2, java.nio.charset.StandardCharsets.ISO_8859_1), 16);
    }
}
