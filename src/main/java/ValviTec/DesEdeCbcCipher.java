/*
 * Runs Triple-DES over 8-byte blocks using three key schedules loaded from successive 8-byte
 * slices of the key. The mode field alone picks the direction: modes 3 and 4 run the forward
 * transform and every other mode runs the inverse.
 */
package ValviTec;

class DesEdeCbcCipher extends BlockCipherBase {

    private int[] key1Schedule = new int[32];
    private int[] key2Schedule = new int[32];
    private int[] key3Schedule = new int[32];


    DesEdeCbcCipher(byte[] key, byte[] iv, int trail, int cursor) {
        super(iv, 8, 8, trail, cursor);
        KeyLoader.loadKey(key, 0, key1Schedule);
        KeyLoader.loadKey(key, 8, key2Schedule);
        // A 24-byte key gives three independent schedules. Any other length reuses the first
        // schedule as the third, so only bytes 0 to 15 are read.
        if (key.length == 24) {
            key3Schedule = new int[32];
            KeyLoader.loadKey(key, 16, key3Schedule);
        }
        else {
            key3Schedule = key1Schedule;
        }

        this.keySet = true;
        this.ivSet = true;
        // processBlock decides direction from mode, not from this field.
        this.encrypting = false;
    }

    @Override
    protected void processBlock() throws Exception {
        if (mode == 4 || mode == 3) {
            TripleDesEngine.transformBlock(block, key1Schedule, key2Schedule, key3Schedule);
        }
        else {
            TripleDesEngine.inverseTransformBlock(block, key1Schedule, key2Schedule, key3Schedule);
        }
    }
}
