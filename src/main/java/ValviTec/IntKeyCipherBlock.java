/*
 * Runs the KeyLoader transforms as a block cipher: the key is expanded once into 32 round keys,
 * then each block goes forward or inverse depending on direction.
 */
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
		if (forward())
			KeyLoader.forwardBlock(block, roundKeys);
		else
			KeyLoader.inverseBlock(block, roundKeys);
	}
}
