package ValviTec;

/**
 * TEA (flags 0) and XTEA (any other flags) encryption of one 8-byte big-endian block; rounds
 * counts cycles (32 is the standard).
 */
class BlockCipherKeys {
    private static final int DELTA = 0x9E3779B9;

    static void expandKey(byte[] key, int[] keySchedule) {
        for (int i = 0; i < 4; i++) {
            keySchedule[i] = (key[4 * i] & 0xff) << 24 | (key[4 * i + 1] & 0xff) << 16
                    | (key[4 * i + 2] & 0xff) << 8 | (key[4 * i + 3] & 0xff);
        }
    }

    static void transformBlock(byte[] block, int[] k, int rounds, int flags) {
        int v0 = readInt(block, 0);
        int v1 = readInt(block, 4);
        int sum = 0;
        for (int i = 0; i < rounds; i++) {
            if (flags == 0) {
                sum += DELTA;
                v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
                v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
            } else {
                v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[sum & 3]);
                sum += DELTA;
                v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[(sum >>> 11) & 3]);
            }
        }
        writeInt(v0, block, 0);
        writeInt(v1, block, 4);
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    private static void writeInt(int v, byte[] b, int off) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }
}
