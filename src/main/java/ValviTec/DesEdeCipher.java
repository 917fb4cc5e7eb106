/*
 * Runs Triple-DES over 8-byte blocks and always applies the forward transform, whatever the mode,
 * with schedules loaded from 8-byte slices of the key.
 */
package ValviTec;

class DesEdeCipher extends BlockCipherBase {

    private int[] key1Schedule = new int[32];
    private int[] key2Schedule = new int[32];
    private int[] key3Schedule = new int[32];


    DesEdeCipher(byte[] key, byte[] iv, int trail, int cursor) {
        super(iv, 8, 8, trail, cursor);
        KeyLoader.loadKey(key, 0, key1Schedule);
        KeyLoader.loadKey(key, 8, key2Schedule);
        // Only a 24-byte key gets a separate third schedule; otherwise the first schedule also
        // serves as the third.
        if (key.length == 24) {
            key3Schedule = new int[32];
            KeyLoader.loadKey(key, 16, key3Schedule);
        }
        else {
            key3Schedule = key1Schedule;
        }

        this.keySet = true;
        this.ivSet = true;
    }

    @Override
    protected void processBlock() throws Exception {

        TripleDesEngine.transformBlock(block, key1Schedule, key2Schedule, key3Schedule);
    }

}
