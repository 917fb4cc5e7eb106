/*
 * AES single-block transforms: expandKey stores the packed key words in both arrays, and encrypt
 * or decrypt unpack them and hand the first 16 bytes of the block to JceBlockCipher.transform.
 */
package ValviTec;

/**
 * AES on one 16-byte block. The key arrays hold the key as words (see JceBlockCipher.packKey);
 * the JDK computes the rounds.
 */
class BlockCipherCore {
    /** Returns the AES round count for the key: 10, 12 or 14. */
    static int expandKey(byte[] key, int[] encryptKeys, int[] decryptKeys) {
        int[] words = JceBlockCipher.packKey(key);
        System.arraycopy(words, 0, encryptKeys, 0, words.length);
        System.arraycopy(words, 0, decryptKeys, 0, words.length);
        // A 16-byte key gives 6 + 4 = 10 rounds, and a 32-byte key gives 6 + 8 = 14.
        return 6 + key.length / 4;
    }

    static void encrypt(byte[] block, int[] keys, int rounds) throws Exception {
        JceBlockCipher.transform("AES", JceBlockCipher.unpackKey(keys), block, 0, 16, true);
    }

    static void decrypt(byte[] block, int[] keys, int rounds) throws Exception {
        JceBlockCipher.transform("AES", JceBlockCipher.unpackKey(keys), block, 0, 16, false);
    }
}
