/*
 * Wraps a block cipher around a 32-entry round-key array that is filled once from the key at
 * construction. Each block goes through KeyLoader's forward transform in modes 3 and 4, and
 * through its inverse transform otherwise.
 */
package ValviTec;

class AesCipher extends BlockCipherBase {
    private int[] roundKeys = new int[32];
    
    AesCipher(byte[] key, byte[] initVec, int blockSize, int keyLength) {
        super(initVec, 8, 8, blockSize, keyLength);
       	KeyLoader.loadKey(key, 0, this.roundKeys);        
		  keySet = true;
		  ivSet = true;
	}
    
    @Override
    protected void processBlock() throws Exception
    {
        // Any mode value other than 3 or 4 takes the inverse path.
        if((this.mode == 4) || (this.mode == 3)) {        
            KeyLoader.forwardBlock(this.block, this.roundKeys);      
        }
        else {
            KeyLoader.inverseBlock(this.block, this.roundKeys);            
        }        
   }
}
