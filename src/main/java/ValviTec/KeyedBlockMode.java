package ValviTec;

class KeyedBlockMode extends BlockCipherBase
{
	private int[] keyWords;

	KeyedBlockMode(byte[] key, byte[] data, int blockSize, int padding)
	{
		super(data, 8, 8, blockSize, padding);

		this.keyWords = IntArrayUtils.expandKey(key);
		keyReady = true;
		cipherReady = true;
	}

	@Override
	protected void process() throws Exception
	{
		IntArrayUtils.processBlock(block, keyWords);
	}
}
