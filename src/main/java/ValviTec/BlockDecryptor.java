/*
 * CAST-128 cipher whose keys CipherRounds expands once at construction. The base class drives
 * modes and padding, and processBlock picks the CipherRounds transform by mode.
 */
package ValviTec;

/**
 * The decrypting CAST-128 engine of the 64-bit cipher specs: the inverse transform in ECB and
 * CBC, the forward one in CFB and OFB (CipherModeAdapter is the encrypting one).
 */
class BlockDecryptor extends BlockCipherBase {
    private final int[] keyWords = new int[16];
    private final byte[] keyBytes = new byte[16];
    private final int rounds;

    BlockDecryptor(byte[] key, byte[] iv, int mode, int padding) {
        super(iv, 8, 8, mode, padding);
        rounds = CipherRounds.expandKey(key, keyWords, keyBytes);
        keySet = true;
        ivSet = true;
        // Set here so a direct updateAndCopy call decrypts without going through decrypt().
        encrypting = false;
    }

    @Override
    protected void processBlock() throws Exception {
        // CFB and OFB need the forward transform even when decrypting.
        if (mode == 3 || mode == 4) {
            CipherRounds.encryptBlock(block, keyWords, keyBytes, rounds);
        } else {
            CipherRounds.decryptBlock(block, keyWords, keyBytes, rounds);
        }
    }
}
