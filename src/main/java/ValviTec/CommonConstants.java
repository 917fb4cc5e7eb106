package ValviTec;

/**
 * Constants shared by the encoding classes.
 */
class CommonConstants {
    // An empty byte array, the value of a codec without data.
    static final byte[] EMPTY_BYTES = new byte[0];
}
