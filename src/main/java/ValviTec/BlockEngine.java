/*
 * setKey must run before processBlock. It fills both 52-entry subkey arrays, and processBlock
 * picks one array by direction.
 */
package ValviTec;

/**
 * IDEA keyed for both directions with IdeaCipher's key schedule and block transform.
 */
class BlockEngine {
    private final short[] encryptKeys = new short[52];
    private final short[] decryptKeys = new short[52];

    void setKey(byte[] key) {
        IdeaCipher.expandKey(key, encryptKeys);
        IdeaCipher.invertKey(key, decryptKeys);
    }

    void processBlock(byte[] block, boolean encrypt) {
        IdeaCipher.cipherBlock(block, encrypt ? encryptKeys : decryptKeys);
    }
}
