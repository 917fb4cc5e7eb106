package ValviTec;

class CipherStream extends OfbCipherBase
{
  private int[] schedule;

  CipherStream(byte[] key, byte[] iv, int offset, int length)
  {
    super(iv, 8, 8, offset, length);
    // The key schedule is expanded once and reused for every block.
    this.schedule = CipherEngine.expandKey(key);
    this.encrypting = true;
    this.initialized = true;
  }

  @Override
  protected void process() throws Exception
  {
    CipherEngine.encryptBlock(endec, this.schedule);
  }
}
