package ValviTec;

/**
 * A block cipher suite with a 128-bit block and 128 to 256-bit keys.
 */
public class KeyedBlockCipherSuite extends BlockCipherSuite {
	
	public KeyedBlockCipherSuite() {
    	// Initialize the default value
    	keySizes = new SizeRange[] { new SizeRange(128, 256, 64) };
    	blockSizes = new SizeRange[] {new SizeRange(128, 128, 0)};
        defaultKeySize = 128;
        blockSize = 128;        
        keySize = 256;
        
        cipherMode = 1;
        paddingMode = 1;
    }
    
    @Override
     public void generateKey() throws ProcessingException {
        // random key of the configured size
    	setKey(RandomBytes.generate(keySize/8));
    } 

    @Override
    public void generateIv() throws ProcessingException {
        // random IV of one block
        setIv(RandomBytes.generate(blockSize/8));
    } 
    
    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws ProcessingException {
    	// Each call builds a new engine from the current cipherMode and paddingMode.
    	return new SymmetricBlockCipherEngine(key, iv, cipherMode, paddingMode);
    } 
    
    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws ProcessingException {
    	return new SymmetricBlockDecryptEngine(key, iv, cipherMode, paddingMode);
    }
    
}
