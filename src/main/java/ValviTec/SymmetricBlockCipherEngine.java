/*
 * A block cipher engine over 16-byte blocks. The constructor expands the key once into the subkey
 * table, using whichever output of expandKey matches the mode, and processBlock applies encrypt or
 * decrypt to the current block with that table and the round count.
 */
package ValviTec;

/**
 * A block cipher engine working on 16-byte blocks.
 **/
class SymmetricBlockCipherEngine
        extends BlockCipherBase {
    private int[] subkeys = new int[64];
    private int rounds = 10;

    /**
     * Initialize the cipher.
     *
     * @param key       The secret key.
     * @param iv        An initialization vector.
     * @param direction The cipher direction.
     * @param type      The cipher mode.
     **/
    SymmetricBlockCipherEngine(byte[] key, byte[] iv,
                               int direction, int type) {
        super(iv, 16, 16, direction, type);

        // Modes 3 and 4 keep the first output of expandKey; every other mode keeps the second.
        // This must agree with the branch in processBlock.
        if ((this.mode == 4) || (this.mode == 3)) {
            // The round count is taken from expandKey's return value, replacing the initial 10.
            this.rounds = BlockCipherCore.expandKey(key, this.subkeys, new int[64]);
        } else {
            this.rounds = BlockCipherCore.expandKey(key, new int[64], this.subkeys);
        }

        // Key and IV are marked set so that the base class can process blocks immediately.
        keySet = true;
        this.ivSet = true;
        this.encrypting = false;

    } // CONSTRUCTOR

    /**
     * Encrypts (or decrypts) each block in the buffer.  Addition/subtraction of IV
     * is done by the caller.
     **/
    @Override
    protected void processBlock()
            throws Exception {
        // Uses the same mode test as the constructor, so modes 3 and 4 encrypt and all other modes
        // decrypt with the matching subkeys.
        if ((this.mode == 4) || (this.mode == 3)) {
            BlockCipherCore.encrypt(this.block, subkeys, this.rounds);
        } else {
            BlockCipherCore.decrypt(this.block, subkeys, this.rounds);
        }
    }

} // CLASS
