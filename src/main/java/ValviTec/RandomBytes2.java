/*
 * Fills a TextBuffer with count bytes drawn from one SecureRandom shared by all calls.
 */
package ValviTec;

import java.security.SecureRandom;

/**
 * Random bytes from the JDK's secure generator.
 */
class RandomBytes2 {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void fill(TextBuffer out, int count) {
        // A negative count throws NegativeArraySizeException here.
        byte[] b = new byte[count];
        RANDOM.nextBytes(b);
        out.setBytes(b);
    }
}
