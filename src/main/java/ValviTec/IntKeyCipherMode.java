package ValviTec;

class IntKeyCipherMode extends DirectionalBlockCipher {
	/**
	 * 32 int round keys, expanded once from the key in the constructor.
	 */
	private int roundKeys[] = new int[32];

	IntKeyCipherMode(byte key[], byte iv[], int paddingMode, int blockModeEngine) {        
		super(iv, 8, 8, paddingMode, blockModeEngine);
		KeyedBlockTransform.expandKey(key, 0, roundKeys);
		encryptSupported = true;
		decryptSupported = true;
	}

	// implements the method for encrypt and decrypt
	@Override
	protected void transformBlock() throws Exception {
		// Modes 3 and 4 take the backward transform; every other mode goes forward.
		if ((mode == 4) || (mode == 3)) {
			KeyedBlockTransform.transformBackward(block, roundKeys);
		} else {
			KeyedBlockTransform.transformForward(block, roundKeys);
		}
	}
}
