package ValviTec;

/**
 * Triple DES using three DES key schedules.
 */
class TripleDesCipher extends BlockCipherBase {

  private int key1Schedule[] = new int[32];
  private int key2Schedule[] = new int[32];
  private int key3Schedule[] = new int[32];

  TripleDesCipher(byte[] key, byte[] iv, int mode, int padding) {
    super(iv, 8, 8, mode, padding);
    KeyLoader.loadKey(key, 0, key1Schedule);
    KeyLoader.loadKey(key, 8, key2Schedule);
    // A 24-byte key gives three independent schedules. Any other length uses bytes 0 to 15, so it
    // needs at least 16 bytes.
    if (key.length == 24) {
      // Replaces the array created at the field, so each branch leaves key3Schedule set.
      key3Schedule = new int[32];
      KeyLoader.loadKey(key, 16, key3Schedule);
    } else {
      // two-key variant: the third schedule reuses the first
      key3Schedule = key1Schedule;
    }
    keySet = true;
    ivSet = true;
  }

  @Override
  protected void processBlock() throws Exception {
    // Modes 3 and 4 run the forward transform; every other mode runs the inverse transform.
    if ((mode == 4) || (mode == 3)) {
      TripleDesEngine.transformBlock(block,
            key1Schedule, key2Schedule, key3Schedule);
    } else {
      TripleDesEngine.inverseTransformBlock(block,
            key1Schedule, key2Schedule, key3Schedule);
    }
  }

}
