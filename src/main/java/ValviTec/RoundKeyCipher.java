package ValviTec;

class RoundKeyCipher extends BlockCipherBase
{
    private int[] roundKeys;
    
    RoundKeyCipher(final byte[] keyData, final byte[] block, final int offset, final int length) {
        super(block, 8, 8, offset, length);
        this.roundKeys = BlockTransform.expandKey(keyData);
        this.canEncrypt = true;
        this.canDecrypt = true;
    }
    
    @Override
    protected void processBlocks() throws Exception {
        BlockTransform.processBlock(this.block, this.roundKeys);
    }
}
