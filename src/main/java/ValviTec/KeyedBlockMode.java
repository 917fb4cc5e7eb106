/*
 * Runs BlockCipherBase over data with a key expanded once into keyWords. Each block is handed to
 * IntArrayUtils.processBlock together with those words.
 */
package ValviTec;

class KeyedBlockMode extends BlockCipherBase
{
	private int[] keyWords;

	KeyedBlockMode(byte[] key, byte[] data, int blockSize, int padding)
	{
		super(data, 8, 8, blockSize, padding);

		this.keyWords = IntArrayUtils.expandKey(key);
		keySet = true;
		ivSet = true;
	}

	@Override
	protected void processBlock() throws Exception
	{
		IntArrayUtils.processBlock(block, keyWords);
	}
}
