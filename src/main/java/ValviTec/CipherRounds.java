/*
 * expandKey stores the key length in keyWords[0] and the key in keyBytes; encryptBlock and
 * decryptBlock read both and hand the first 8 bytes of block to JceBlockCipher as CAST5.
 */
package ValviTec;

/**
 * CAST-128 (RFC 2144) on one 8-byte block. The key bytes are kept in the byte subkeys and the key
 * length in the first word; the Bouncy Castle provider computes the rounds.
 */
class CipherRounds {
    /** Returns the round count: 12 for keys up to 80 bits, else 16. */
    static int expandKey(byte[] key, int[] keyWords, byte[] keyBytes) {
        keyWords[0] = key.length;
        System.arraycopy(key, 0, keyBytes, 0, key.length);
        // Ten bytes is 80 bits: a 5-byte key gives 12 rounds, a 16-byte key 16.
        return key.length <= 10 ? 12 : 16;
    }

    static void encryptBlock(byte[] block, int[] keyWords, byte[] keyBytes, int rounds) throws Exception {
        JceBlockCipher.transform("CAST5", java.util.Arrays.copyOf(keyBytes, keyWords[0]), block, 0, 8, true);
    }

    static void decryptBlock(byte[] block, int[] keyWords, byte[] keyBytes, int rounds) throws Exception {
        JceBlockCipher.transform("CAST5", java.util.Arrays.copyOf(keyBytes, keyWords[0]), block, 0, 8, false);
    }
}
