/*
 * Builds a 256-entry table once, at class load, holding the CRC of each byte value, so that mix
 * needs only one lookup and a shift per byte.
 */
package ValviTec;

/**
 * One-byte step of the reflected CRC-32 (polynomial 0xEDB88320) on a raw register, without the
 * initial and final inversion, as the ZipCrypto key state uses it.
 */
class HashMixer {
    private static final int[] TABLE = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
            }
            TABLE[n] = c;
        }
    }

    static int mix(int crc, byte b) {
        // The low byte of the register xor the data byte picks the entry. Sign extension of b only
        // touches bits that the 0xff mask drops.
        return (crc >>> 8) ^ TABLE[(crc ^ b) & 0xff];
    }
}
