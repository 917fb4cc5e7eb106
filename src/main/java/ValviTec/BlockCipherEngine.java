/*
 * Hands the key bytes and the block's first 8 bytes to JceBlockCipher.transform for encryption.
 */
package ValviTec;

/**
 * Blowfish encryption of one 8-byte block in place, computed by the JDK.
 */
class BlockCipherEngine {
    static void encrypt(byte[] block, CipherKey key) throws Exception {
        JceBlockCipher.transform("Blowfish", key.key, block, 0, 8, true);
    }
}
