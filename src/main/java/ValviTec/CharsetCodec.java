/*
 * Static helpers that map code pages to Java charset names and convert between text and bytes;
 * encode reports an unknown charset by returning null, decodeRange by throwing CrmException2 110.
 */
package ValviTec;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Conversion between strings and bytes in a named charset or a numbered code page.
 */
class CharsetCodec {

    /** Format 1 of encode(int, String). */
    private static final int BASE64 = 1;

    /** Maps a Windows code page number to a Java charset name. */
    private static String charsetName(int codePage) {
        switch (codePage) {
        case 65001: return "UTF-8";
        case 1200: return "UTF-16LE";
        case 1201: return "UTF-16BE";
        case 20127: return "US-ASCII";
        case 28591: return "ISO-8859-1";
        // Other numbers go to Java with a Cp prefix, so 1252 becomes Cp1252; numbers Java does not
        // know make encode return null.
        default: return "Cp" + codePage;
        }
    }

    /** The bytes of text in the code page, or null when the code page is not known. */
    static byte[] encode(String text, int codePage) {
        return encode(text, charsetName(codePage));
    }

    /** A zero character in the code page: two bytes for UTF-16, one otherwise. */
    static byte[] terminator(int codePage) {
        // Only the two UTF-16 code pages need a two-byte zero; 65001 (UTF-8) gets one byte.
        return (codePage == 1200 || codePage == 1201) ? new byte[2] : new byte[1];
    }

    /** The bytes of text in the charset (UTF-8 when null), or null when the charset is not known. */
    static byte[] encode(String text, String charset) {
        try {
            return text.getBytes(charset == null ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException ex) {
            return null;
        }
    }

    static String decode(byte[] data, String charset) {
        return decodeRange(data, 0, data.length, charset);
    }

    /** Decodes length bytes at offset in the charset (UTF-8 when null or empty). */
    static String decodeRange(byte[] data, int offset, int length, String charset) {
        try {
            // Unlike encode, an empty charset name also falls back to UTF-8 here.
            return new String(data, offset, length, charset == null || charset.length() == 0 ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException ex) {
            throw new CrmException2(ex, 110, "Unsupported charset \"" + charset + "\".");
        }
    }

    /** One byte per character (ISO-8859-1). */
    static byte[] toBytes(String text) {
        // Characters above U+00FF have no ISO-8859-1 byte and come out as '?'.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    static String normalize(String text) {
        // Null becomes the empty string; other text is returned unchanged.
        return text == null ? "" : text;
    }

    /** Encodes the UTF-8 bytes of text in the given format; only BASE64 is known. */
    static String encode(int format, String text) {
        if (format != BASE64)
            throw new CrmException2(111, "Unknown encoding format " + format + ".");
        // For example, "AB" gives the bytes 41 42 and the result "QUI=".
        return Base64.getEncoder().encodeToString(Utf8Encoder.toBytes(text));
    }
}
