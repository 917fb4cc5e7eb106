/*
 * Encrypts data in 8-byte blocks by handing each block from BlockCipherBase to
 * BlockCipherEngine.encrypt with the key set in the constructor.
 */
package ValviTec;

class EncryptingStream
  extends BlockCipherBase
{
  private CipherKey cipherKey = new CipherKey();
  
  EncryptingStream(byte[] key, byte[] iv, int position, int length)
  {
    // 8-byte blocks
    super(iv, 8, 8, position, length);
    
    cipherKey.setKey(key);
    
    encrypting = true;
    padding = 1;
    mode = 2;
  }
  
  @Override
  protected void processBlock()
    throws Exception
  {
    BlockCipherEngine.encrypt(block, cipherKey);
  }
}
