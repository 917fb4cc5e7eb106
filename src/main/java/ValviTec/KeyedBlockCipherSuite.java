package ValviTec;

/**
 * A block cipher suite with a 128-bit block and 128 to 256-bit keys.
 */
public class KeyedBlockCipherSuite extends BaseCipherSpec {
	
	public KeyedBlockCipherSuite() {
    	// Initialize the default value
    	keySizes = new KeySpec[] { new KeySpec(128, 256, 64) };
    	blockSizes = new KeySpec[] {new KeySpec(128, 128, 0)};
        defaultKeySize = 128;
        blockSize = 128;        
        keySize = 256;
        
        mode = 1;
        padding = 1;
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
    	// Each call builds a new engine from the current mode and padding.
    	return new SymmetricBlockEncryptEngine(key, iv, mode, padding);
    } 
    
    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws ProcessingException {
    	return new SymmetricBlockCipherEngine(key, iv, mode, padding);
    }
    
}
