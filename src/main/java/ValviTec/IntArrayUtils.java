/*
 * The word form only carries the key: processBlock turns it back into bytes, and the JDK encrypts
 * the block's first 8 bytes in place.
 */
package ValviTec;

/**
 * The CAST-128 forward transform with the key held as words (see JceBlockCipher.packKey).
 */
class IntArrayUtils {
    static int[] expandKey(byte[] key) {
        return JceBlockCipher.packKey(key);
    }

    static void processBlock(byte[] block, int[] words) throws Exception {
        JceBlockCipher.transform("CAST5", JceBlockCipher.unpackKey(words), block, 0, 8, true);
    }
}
