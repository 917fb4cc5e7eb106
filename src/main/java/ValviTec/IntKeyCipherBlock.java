package ValviTec;

class IntKeyCipherBlock extends SymmetricBlockCipher {
	private int roundKeys[] = new int[32];

	IntKeyCipherBlock(byte key[], byte iv[], int paddingMode, int blockModeEngine) {
		super(iv, 8, 8, paddingMode, blockModeEngine);
		BlockTransform.prepareKey(key, 0, roundKeys);
		canEncrypt = true;
		canDecrypt = true;
	}

	@Override
	protected void processBlock() throws Exception {
		// The same transform runs in both directions; the mode is never consulted.
		BlockTransform.apply(buffer, roundKeys);
	}
}
