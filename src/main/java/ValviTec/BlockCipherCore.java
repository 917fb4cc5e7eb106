package ValviTec;

/**
 * AES on one 16-byte block. The key arrays keep the key length in bytes and the key words; the
 * JDK computes the rounds.
 */
class BlockCipherCore {
    /** Returns the AES round count for the key: 10, 12 or 14. */
    static int expandKey(byte[] key, int[] encryptKeys, int[] decryptKeys) {
        for (int[] keys : new int[][] {encryptKeys, decryptKeys}) {
            keys[0] = key.length;
            for (int i = 0; i < key.length; i++) {
                keys[1 + i / 4] = keys[1 + i / 4] << 8 | (key[i] & 0xff);
            }
        }
        return 6 + key.length / 4;
    }

    static void encrypt(byte[] block, int[] keys, int rounds) throws Exception {
        JceBlockCipher.transform("AES", keyOf(keys), block, 0, 16, true);
    }

    static void decrypt(byte[] block, int[] keys, int rounds) throws Exception {
        JceBlockCipher.transform("AES", keyOf(keys), block, 0, 16, false);
    }

    private static byte[] keyOf(int[] keys) {
        byte[] key = new byte[keys[0]];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (keys[1 + i / 4] >>> (24 - 8 * (i % 4)));
        }
        return key;
    }
}
