/*
 * Turns Base64 that arrives in pieces into bytes. Characters that do not yet make a whole group
 * stay in pending until the next call.
 */
package ValviTec;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Decodes Base64 given in chunks: characters that do not fill a group of four wait for the next
 * chunk; line breaks and other non-alphabet characters are skipped.
 */
class Base64Decoder {
    private final StringBuilder pending = new StringBuilder();

    byte[] decode(byte[] data, int offset, int count) {
        for (int i = offset; i < offset + count; i++) {
            char c = (char) (data[i] & 0xff);
            // Only ASCII letters and digits, +, / and = are kept, so line breaks and any other
            // bytes are dropped before counting.
            if (Character.isLetterOrDigit(c) && c < 128 || c == '+' || c == '/' || c == '=') {
                pending.append(c);
            }
        }
        // Only whole groups of four are decoded. For example, 10 kept characters decode 8 and
        // leave 2 for the next call.
        int usable = pending.length() - pending.length() % 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(Base64.getDecoder().decode(pending.substring(0, usable)));
        pending.delete(0, usable);
        return out.toByteArray();
    }
}
