/*
 * setKey keeps a clone, unaffected by later changes to the caller's array.
 */
package ValviTec;

/**
 * A Blowfish key for BlockCipherEngine.
 */
class CipherKey {
    byte[] key;

    void setKey(byte[] key) {
        this.key = key.clone();
    }
}
