/*
 * A BlockCipherBase whose key is expanded into round keys once at construction; every block is
 * then run through IntArrayUtils.processBlock with those keys, and both encryption and decryption
 * are flagged as supported.
 */
package ValviTec;

class RoundKeyCipher extends BlockCipherBase
{
    private int[] roundKeys;
    
    RoundKeyCipher(final byte[] keyData, final byte[] block, final int offset, final int length) {
        super(block, 8, 8, offset, length);
        this.roundKeys = IntArrayUtils.expandKey(keyData);
        this.encryptSupported = true;
        this.decryptSupported = true;
    }
    
    @Override
    protected void processBlock() throws Exception {
        IntArrayUtils.processBlock(this.block, this.roundKeys);
    }
}
