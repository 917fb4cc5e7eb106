package ValviTec;

/**
 * The CAST-128 forward transform with the key held as words: the first word is the key length in
 * bytes, the rest the key bytes four to a word.
 */
class IntArrayUtils {
    static int[] expandKey(byte[] key) {
        int[] words = new int[1 + (key.length + 3) / 4];
        words[0] = key.length;
        for (int i = 0; i < key.length; i++) {
            words[1 + i / 4] |= (key[i] & 0xff) << (24 - 8 * (i % 4));
        }
        return words;
    }

    static void processBlock(byte[] block, int[] words) throws Exception {
        byte[] key = new byte[words[0]];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (words[1 + i / 4] >>> (24 - 8 * (i % 4)));
        }
        JceBlockCipher.transform("CAST5", key, block, 0, 8, true);
    }
}
