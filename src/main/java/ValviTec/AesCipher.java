package ValviTec;

class AesCipher extends CbcCipherBase {
    private int[] roundKeys = new int[32];
    
    AesCipher(byte[] key, byte[] initVec, int blockSize, int keyLength) {
        super(initVec, 8, 8, blockSize, keyLength);
       	// The key is loaded into the 32 round-key words once. No separate key or IV step is
       	// needed, because both flags are set here.
       	KeyWordReader.loadKey(key, 0, this.roundKeys);        
		  hasKey = true;
		  hasIv = true;
	}
    
    @Override
    protected void processBlock() throws Exception
    {
        // Modes 3 and 4 use the forward block transform, and every other mode uses the inverse.
        if((this.mode == 4) || (this.mode == 3)) {        
            KeyWordReader.forwardBlock(this.block, this.roundKeys);      
        }
        else {
            KeyWordReader.inverseBlock(this.block, this.roundKeys);            
        }        
   }
}
