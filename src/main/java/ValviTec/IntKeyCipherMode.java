package ValviTec;

class IntKeyCipherMode extends BlockCipherBase {
	/**
	 * 32 int round keys, expanded once from the key in the constructor.
	 */
	private int roundKeys[] = new int[32];

	IntKeyCipherMode(byte key[], byte iv[], int paddingMode, int blockModeEngine) {        
		super(iv, 8, 8, paddingMode, blockModeEngine);
		KeyLoader.loadKey(key, 0, roundKeys);
		encryptSupported = true;
		decryptSupported = true;
	}

	// implements the method for encrypt and decrypt
	@Override
	protected void processBlock() throws Exception {
		// Modes 3 and 4 take the forward transform; every other mode goes backward.
		if ((mode == 4) || (mode == 3)) {
			KeyLoader.forwardBlock(block, roundKeys);
		} else {
			KeyLoader.inverseBlock(block, roundKeys);
		}
	}
}
