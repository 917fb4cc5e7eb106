/*
 * {1} sorts before {1, 0}, and a byte of -1 sorts after 127 because bytes compare unsigned.
 */
package ValviTec;

/**
 * Ordering of byte arrays.
 */
class ByteComparator {
    /** Compares the arrays byte by byte (unsigned), a shorter prefix first: below, at or above 0. */
    static int compare(byte[] a, byte[] b) {
        return java.util.Arrays.compareUnsigned(a, b);
    }
}
