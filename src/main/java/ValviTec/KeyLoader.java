/*
 * A key schedule here is three words: packKey of the 8 key bytes gives the length word 8 and two
 * words of key bytes. forwardBlock and inverseBlock unpack it on each call and run JDK DES on the
 * first 8 bytes of the block in place. The weak and semi-weak lists are checked by comparing keys
 * with their parity bits masked.
 */
package ValviTec;

import java.util.Arrays;

/**
 * Single DES: the key words of a DES key (loadKey) with its block transforms, and a DES
 * SymmetricCipher whose engine getCipher gives.
 * The schedule holds the 8 key bytes as words (see JceBlockCipher.packKey); the JDK computes the
 * rounds.
 */
class KeyLoader extends SymmetricCipher {
    private static final String[] WEAK = {"0101010101010101", "fefefefefefefefe", "e0e0e0e0f1f1f1f1",
        "1f1f1f1f0e0e0e0e"};
    private static final String[] SEMI_WEAK = {"01fe01fe01fe01fe", "fe01fe01fe01fe01", "1fe01fe00ef10ef1",
        "e01fe01ff10ef10e", "01e001e001f101f1", "e001e001f101f101", "1ffe1ffe0efe0efe", "fe1ffe1ffe0efe0e",
        "011f011f010e010e", "1f011f010e010e01", "e0fee0fef1fef1fe", "fee0fee0fef1fef1"};

    KeyLoader() {
        super("des");
    }

    static void loadKey(byte[] key, int offset, int[] schedule) {
        // Needs 8 bytes from offset and a schedule of at least 3 words; 1 + (8 + 3) / 4 = 3 words
        // are copied.
        System.arraycopy(JceBlockCipher.packKey(ByteUtil.copy(key, offset, 8)), 0, schedule, 0, 3);
    }

    static void forwardBlock(byte[] block, int[] schedule) throws Exception {
        JceBlockCipher.transform("DES", JceBlockCipher.unpackKey(schedule), block, 0, 8, true);
    }

    static void inverseBlock(byte[] block, int[] schedule) throws Exception {
        JceBlockCipher.transform("DES", JceBlockCipher.unpackKey(schedule), block, 0, 8, false);
    }

    static boolean isWeakKey(byte[] key) {
        return listed(WEAK, key);
    }

    static boolean isSemiWeakKey(byte[] key) {
        return listed(SEMI_WEAK, key);
    }

    // The parity bits (the low bit of each byte) are not compared.
    private static boolean listed(String[] keys, byte[] key) {
        byte[] k = new byte[8];
        // Only the first 8 key bytes count, and a shorter key throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 8; i++) k[i] = (byte) (key[i] & 0xfe);
        for (String weak : keys) {
            byte[] w = java.util.HexFormat.of().parseHex(weak);
            // Each list entry is masked the same way, so keys that differ only in their low bits
            // still match.
            for (int i = 0; i < 8; i++) w[i] &= (byte) 0xfe;
            if (Arrays.equals(w, k)) return true;
        }
        return false;
    }
}
