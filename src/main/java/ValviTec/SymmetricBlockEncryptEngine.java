/*
 * Runs the encrypting AES rounds on 16-byte blocks and leaves modes and padding to
 * BlockCipherBase. The constructor expands the key into subkeys once and marks the key and IV as
 * set. processBlock then hands block, subkeys and the round count from expandKey to
 * BlockCipherCore.encrypt.
 */
package ValviTec;

/**
 * The encrypting AES engine of KeyedBlockCipherSuite: the forward transform in every mode
 * (SymmetricBlockCipherEngine is the decrypting one).
 */
class SymmetricBlockEncryptEngine extends BlockCipherBase {
    private final int[] subkeys = new int[64];
    private final int rounds;

    SymmetricBlockEncryptEngine(byte[] key, byte[] iv, int mode, int padding) {
        super(iv, 16, 16, mode, padding);
        rounds = BlockCipherCore.expandKey(key, subkeys, new int[64]);
        keySet = true;
        ivSet = true;
    }

    @Override
    protected void processBlock() throws Exception {
        BlockCipherCore.encrypt(block, subkeys, rounds);
    }
}
