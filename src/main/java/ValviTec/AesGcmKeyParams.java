/*
 * Configures a block-cipher spec with fixed sizes and hands out its engines: a CipherModeAdapter
 * for encryption and a BlockDecryptor for decryption, both built from the given key and IV and the
 * mode and padding codes set here. Generated keys and IVs are random bytes, with the sizes in bits
 * divided by eight.
 */
package ValviTec;

public class AesGcmKeyParams extends BaseCipherSpec
{
    public AesGcmKeyParams() {
        // Key sizes run from 40 to 128 bits in steps of 8, and the default of 128 gives a 16-byte
        // generated key.
        this.keySizes = new KeySpec[] { new KeySpec(40, 128, 8) };
        this.blockSizes = new KeySpec[] { new KeySpec(64, 64, 0) };
        this.blockSize = 64;
        this.ivSize = 64;
        this.keySize = 128;
        this.mode = 1;
        this.padding = 1;
    }
    
    @Override
    public CipherEngine createEncryptor(final byte[] key, final byte[] iv) throws CryptoException {
        return new CipherModeAdapter(key, iv, this.mode, this.padding);
    }
    
    @Override
    public CipherEngine createDecryptor(final byte[] key, final byte[] iv) throws CryptoException {
        return new BlockDecryptor(key, iv, this.mode, this.padding);
    }
    
    @Override
    public void generateKey() throws CryptoException {
        this.setKey(RandomBytes.generate(this.keySize / 8));
    }
    
    @Override
    public void generateIv() throws CryptoException {
        this.setIv(RandomBytes.generate(this.ivSize / 8));
    }
    
    @Override
    public void setKey(final byte[] key) throws CryptoException {
        super.setKey(key);
    }
}
