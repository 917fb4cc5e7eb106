/*
 * Runs a block cipher over 8-byte blocks. The constructor expands the key into a four-int schedule
 * and stores the round count and flags. processBlock then applies the forward or inverse transform
 * to the inherited block buffer, as chosen by forward().
 */
package ValviTec;

class CipherBlockStream extends BlockCipherBase {

    private int[] keySchedule = new int[4];
    private int roundCount = 32;
    private int flags = 0;

    CipherBlockStream(byte[] key, byte[] iv, int trail, int cursor, int rounds, int flags) {
        super(iv, 8, 8, trail, cursor);
        BlockCipherKeys.expandKey(key, keySchedule);
        this.roundCount = rounds;
        this.flags = flags;
        keySet = true;
        ivSet = true;
    }

    @Override
    protected void processBlock() throws Exception {

        // When forward() is false the block is decrypted with the same schedule, round count and
        // flags that encryption uses.
        if (!forward()) {
            BlockCipherKeys.inverseTransformBlock(block, keySchedule, roundCount, flags);
            return;
        }
        BlockCipherKeys.transformBlock(block, keySchedule, roundCount, flags);
    }


}
