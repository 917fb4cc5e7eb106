package ValviTec;

class IntKeyCipherBlock extends BlockCipherBase {
	private int roundKeys[] = new int[32];

	IntKeyCipherBlock(byte key[], byte iv[], int paddingMode, int blockModeEngine) {
		super(iv, 8, 8, paddingMode, blockModeEngine);
		KeyLoader.loadKey(key, 0, roundKeys);
		encryptSupported = true;
		decryptSupported = true;
	}

	@Override
	protected void processBlock() throws Exception {
		// The same transform runs in both directions; the mode is never consulted.
		KeyLoader.forwardBlock(block, roundKeys);
	}
}
