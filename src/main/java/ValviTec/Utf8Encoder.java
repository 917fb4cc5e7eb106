/*
 * Static helpers that convert strings to and from UTF-8 bytes and adapt slash-separated paths to
 * the platform.
 */
package ValviTec;

import java.nio.charset.StandardCharsets;

/**
 * Conversion between strings and their UTF-8 bytes.
 */
class Utf8Encoder {

    static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String fromBytes(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    /** A file path with '/' written as the platform's separator. */
    static String encodePath(String path) {
        // Only '/' is replaced, so on a platform whose separator is '\' the path "a/b" becomes
        // "a\b".
        return path.replace('/', java.io.File.separatorChar);
    }
}
