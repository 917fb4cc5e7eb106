/*
 * expandKey reads a 16-byte key as four big-endian words. transformBlock runs the TEA or XTEA
 * cycles on a block with those words, and inverseTransformBlock undoes them when given the same
 * words, rounds and flags.
 */
package ValviTec;

/**
 * TEA (flags 0) and XTEA (any other flags) encryption and decryption of one 8-byte big-endian
 * block; rounds counts cycles (32 is the standard).
 */
class BlockCipherKeys {
    private static final int DELTA = 0x9E3779B9;

    /**
     * Reads 16 key bytes; a shorter key throws ArrayIndexOutOfBoundsException.
     */
    static void expandKey(byte[] key, int[] keySchedule) {
        for (int i = 0; i < 4; i++) {
            keySchedule[i] = (int) ByteUtil.readLong(key, 4 * i, 4);
        }
    }

    static void transformBlock(byte[] block, int[] k, int rounds, int flags) {
        // The two halves of the block are read as big-endian words, and all arithmetic below wraps
        // in int.
        int v0 = (int) ByteUtil.readLong(block, 0, 4);
        int v1 = (int) ByteUtil.readLong(block, 4, 4);
        int sum = 0;
        for (int i = 0; i < rounds; i++) {
            if (flags == 0) {
                sum += DELTA;
                v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
            } else {
                // XTEA takes the key word from the two low bits of sum before sum is advanced, and
                // from bits 11 and 12 after.
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
                sum += DELTA;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
            }
        }
        ByteUtil.writeLong(v0, block, 0, 4);
        ByteUtil.writeLong(v1, block, 4, 4);
    }

    /** The inverse of transformBlock with the same rounds and flags. */
    static void inverseTransformBlock(byte[] block, int[] k, int rounds, int flags) {
        int v0 = (int) ByteUtil.readLong(block, 0, 4);
        int v1 = (int) ByteUtil.readLong(block, 4, 4);
        // Starts from the sum that transformBlock ends with: DELTA added rounds times with int
        // wraparound.
        int sum = DELTA * rounds;
        // Each cycle mirrors one forward cycle in reverse: v1 is undone before v0, and sum steps
        // back at the mirrored point.
        for (int i = 0; i < rounds; i++) {
            if (flags == 0) {
                v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
                v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                sum -= DELTA;
            } else {
                v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
                sum -= DELTA;
                v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
            }
        }
        ByteUtil.writeLong(v0, block, 0, 4);
        ByteUtil.writeLong(v1, block, 4, 4);
    }
}
