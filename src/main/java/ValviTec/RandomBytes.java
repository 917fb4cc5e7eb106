/*
 * Returns count random bytes, taken from CryptoUtil.randomBytes.
 */
package ValviTec;

class RandomBytes {
    /** count random bytes from the "RNG" generator. */
    static byte[] generate(int count) {
        return CryptoUtil.randomBytes(count);
    }
}
