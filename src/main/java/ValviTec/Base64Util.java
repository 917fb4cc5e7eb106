/*
 * Static helpers for copying byte ranges, Base64 encoding and decoding with or without MIME line
 * breaks, case-insensitive name checks, unsigned hex parsing, and converting between text and
 * bytes in fixed charsets.
 */
package ValviTec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Byte, text and Base64 helpers.
 */
class Base64Util {
    /** The bytes of data from index from up to, not including, index to. */
    static byte[] copyOfRange(byte[] data, int from, int to) {
        return Arrays.copyOfRange(data, from, to);
    }

    /** length bytes of data from offset. */
    static byte[] copyRange(byte[] data, int offset, int length) {
        // For example, offset 2 and length 3 copy bytes 2, 3 and 4.
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    /** Base64 of length bytes from offset; with lineBreaks, MIME lines of 76 chars. */
    static byte[] encode(byte[] data, int offset, int length, boolean lineBreaks) {
        Base64.Encoder encoder = lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder();
        // Only the given range is copied and encoded. With lineBreaks, the MIME encoder puts CRLF
        // after every 76 characters and adds no break at the end.
        return encoder.encode(copyRange(data, offset, length));
    }

    /** Whether two names are the same, ignoring case. */
    static boolean matches(String name, String other) {
        // A null name gives false, and so does a null other.
        return name != null && name.equalsIgnoreCase(other);
    }

    static int parseHex(String hex) {
        // Unsigned parsing accepts values up to ffffffff, and those above the int range come back
        // negative; for example, ffffffff gives -1.
        return Integer.parseUnsignedInt(hex, 16);
    }

    static long parseHexLong(String hex) {
        // As parseHex, so values up to ffffffffffffffff are accepted and the high ones come back
        // negative.
        return Long.parseUnsignedLong(hex, 16);
    }

    /** Bytes from Base64 text; line breaks and other whitespace are ignored. */
    static byte[] decode(String text) {
        // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks.
        return Base64.getMimeDecoder().decode(text);
    }

    static byte[] encode(byte[] data, boolean lineBreaks) {
        return encode(data, 0, data.length, lineBreaks);
    }

    static String toText(byte[] data) {
        return toText(data, 0, data.length);
    }

    /** One char per byte (ISO-8859-1). */
    static String asString(byte[] data) {
        // Does the same as toText. Each byte maps to the char of the same value, so no byte fails
        // to convert.
        return toText(data, 0, data.length);
    }

    static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    static byte[] toAsciiBytes(String text) {
        // Characters outside ASCII become the charset's replacement byte instead of raising an
        // error.
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    static String toAsciiText(byte[] data) {
        return new String(data, StandardCharsets.US_ASCII);
    }

    static byte[] toUtf8Bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String toUtf8Text(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    static byte[] toCharsetBytes(String text, String charset) {
        // Charset.forName throws for a charset name that is unknown or not supported.
        return text.getBytes(Charset.forName(charset));
    }

    /** The text's bytes in UTF-8. */
    static byte[] toBytes(String text) {
        return toUtf8Bytes(text);
    }

    /** length bytes from offset as one char per byte (ISO-8859-1). */
    static String toText(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.ISO_8859_1);
    }
}
