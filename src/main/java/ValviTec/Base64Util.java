package ValviTec;

class Base64Util {
    /** The bytes of data from index from up to, not including, index to. */
    static byte[] copyOfRange(byte[] data, int from, int to) {
        return java.util.Arrays.copyOfRange(data, from, to);
    }
}
