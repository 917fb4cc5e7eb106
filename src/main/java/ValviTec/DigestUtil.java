package ValviTec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Byte and text helpers of the authentication and crypto code.
 */
class DigestUtil {
    static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    static byte[] copyBytes(byte[] data) {
        return data == null ? null : data.clone();
    }

    /** length bytes of data from offset. */
    static byte[] copyRange(byte[] data, int offset, int length) {
        return ByteUtil.copy(data, offset, length);
    }

    /** The two arrays one after the other. */
    static byte[] xor(byte[] first, byte[] second) {
        byte[] joined = java.util.Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    static byte[] toAsciiBytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /** The ASCII bytes of a key-derivation magic constant, its closing NUL included. */
    static byte[] toMagicBytes(String text) {
        return toAsciiBytes(text);
    }

    /** The DER contents of a dotted object identifier, e.g. "1.2.840.113554.1.2.2". */
    static byte[] toOidBytes(String oid) {
        String[] arcs = oid.trim().split("\\.");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            long arc = Long.parseLong(arcs[i]);
            int shift = 63 - Long.numberOfLeadingZeros(arc | 1);
            for (int s = shift / 7 * 7; s > 0; s -= 7) {
                out.write((int) (arc >>> s) & 0x7f | 0x80);
            }
            out.write((int) arc & 0x7f);
        }
        return out.toByteArray();
    }

    /** The size low bytes of value, big-endian. */
    static byte[] intToBytes(int value, int size) {
        byte[] bytes = new byte[size];
        ByteUtil.writeLong(value, bytes, 0, size);
        return bytes;
    }

    /** One char per byte (ISO-8859-1). */
    static String bytesToString(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    static byte[] stringToBytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Transform 6 is the MD5 digest, transform 8 lower-case hex. */
    static byte[] transform(int kind, byte[] data) {
        if (kind == 8) {
            return stringToBytes(HexFormat.of().formatHex(data));
        } else if (kind == 6) {
            try {
                return MessageDigest.getInstance("MD5").digest(data);
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new CrmException2(e);
            }
        }
        throw new CrmException2(0, "Transform " + kind + " is not supported.");
    }

    /** The parts of text between separators, each trimmed when trim is set. */
    static String[] split(String text, String separator, boolean trim) {
        String[] parts = text.split(java.util.regex.Pattern.quote(separator), -1);
        for (int i = 0; trim && i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }
}
