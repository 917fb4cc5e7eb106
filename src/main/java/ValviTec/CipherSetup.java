/*
 * setKey keys one SymmetricCipher named rc4, and getEncryptCipher and getDecryptCipher take their
 * engines from that same object through getCipher and getDecipher.
 */
package ValviTec;

/**
 * RC4 keyed once, giving an encrypting and a decrypting engine that each keep their keystream
 * position across calls.
 */
class CipherSetup {
    private final SymmetricCipher rc4 = new SymmetricCipher("rc4");

    void setKey(byte[] key) throws CryptoException {
        rc4.setKey(key);
    }

    CipherEngine getEncryptCipher() throws CryptoException {
        return rc4.getCipher();
    }

    CipherEngine getDecryptCipher() throws CryptoException {
        return rc4.getDecipher();
    }
}
