/*
 * Block cipher stream that expands the key into a schedule once, at construction, and runs each
 * block the base class hands to processBlock through it, always in encrypt mode.
 */
package ValviTec;

class CipherStream extends BlockCipherBase
{
  private int[] schedule;

  CipherStream(byte[] key, byte[] iv, int offset, int length)
  {
    super(iv, 8, 8, offset, length);
    this.schedule = IntArrayUtils.expandKey(key);
    this.encrypting = true;
    this.keySet = true;
  }

  @Override
  protected void processBlock() throws Exception
  {
    IntArrayUtils.processBlock(block, this.schedule);
  }
}
