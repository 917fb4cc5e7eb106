package ValviTec;

/**
 * Cipher mode that encrypts 8-byte blocks in place with an expanded key.
 */
class CipherModeAdapter extends BlockCipherBase {

	private int[] keyWords;		// the expanded key
	private byte[] keyBytes;
	private int rounds = 16;
	
	/**
	 * The IV is only passed to the base constructor; the cipher never reads it.
	 */
	CipherModeAdapter(byte[] key, byte[] dummyIv, int offset, int length) {
		super(dummyIv, 8, 8, offset, length);
		this.keyWords = new int[16];
		this.keyBytes = new byte[16];		
		// The round count comes from the key expansion and replaces the default of 16.
		rounds = CipherRounds.expandKey(key, keyWords, keyBytes);
		// Both flags are set here because the key is fully expanded in the constructor.
		keySet = true;
		ivSet = true;
	}

	@Override
	protected void processBlock() throws Exception {
		// encrypt the state array
		CipherRounds.encryptBlock(block, keyWords, keyBytes, rounds);
	}
	
}
