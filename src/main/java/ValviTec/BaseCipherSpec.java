/*
 * Holds a cipher's sizes in bits, its mode, padding, key and IV, and leaves building the
 * encrypting and decrypting engines to a subclass, which must fill keySizes and the size fields.
 * Every key passes the keySizes check when it is set.
 */
package ValviTec;

/**
 * Base of the cipher specs: allowed key and block sizes (bits), the current sizes, mode and padding
 * (see BlockCipherBase), the key and IV, and the engines the subclass creates.
 */
public abstract class BaseCipherSpec {
    protected KeySpec[] keySizes;
    protected KeySpec[] blockSizes;
    protected int defaultKeySize;
    protected int blockSize;
    protected int ivSize;
    protected int keySize;
    protected int mode = 1;
    protected int padding = 1;
    protected byte[] key;
    protected byte[] iv;

    /** Sets the key; a size outside keySizes gives CryptoUtil's key-size error. */
    public void setKey(byte[] key) throws CryptoException {
        if (!CryptoUtil.isValidKeySize(keySizes, key.length * 8)) {
            CryptoUtil.throwInvalidKeySize(keySizes);
        }
        // Cloned so that later changes to the caller's array cannot alter the stored key, and
        // keySize is set to match the new key.
        this.key = key.clone();
        this.keySize = key.length * 8;
    }

    public void setIv(byte[] iv) throws CryptoException {
        this.iv = iv.clone();
    }

    public void generateKey() throws ProcessingException {
        // keySize must already hold a multiple of 8 bits, and the random key still passes setKey's
        // size check.
        setKey(RandomBytes.generate(keySize / 8));
    }

    public void generateIv() throws ProcessingException {
        setIv(RandomBytes.generate(ivSize / 8));
    }

    public abstract CipherEngine createEncryptor(byte[] key, byte[] iv) throws ProcessingException;

    public abstract CipherEngine createDecryptor(byte[] key, byte[] iv) throws ProcessingException;

    /** Sets odd parity on the 8 DES key bytes at offset. */
    protected static void adjustParity(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int b = key[i] & 0xfe;
            // The low bit is dropped and then set only if the other seven bits have an even count.
            // For example, 0x00 becomes 0x01, and 0x03 masks to 0x02, which already has an odd
            // count, so it stays 0x02.
            key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
    }
}
