/*
 * Runs a subclass's block transform over whole messages or over streamed data. encrypt and decrypt
 * set the direction; processChunk pads or unpads around updateAndCopy. updateAndCopy calls
 * initCipher once, then feeds each block through the shared work block and processBlock, carrying
 * the chaining value in feedback. The direction flag, feedback and the bound flag persist between
 * calls, so interleaving two messages on one instance mixes their chaining state.
 */
package ValviTec;

import java.util.Arrays;

/**
 * Block-mode base of the block ciphers: the subclass transforms the work block in place
 * (processBlock), this class does the chaining and padding.
 * Modes: 1 ECB, 2 CBC, 3 CFB, 4 OFB (CFB and OFB run the forward transform in both directions).
 * Padding: 1 PKCS#5/7 on the last block in ECB and CBC; any other value, none.
 * A subclass whose transform depends on the direction reads it from the mode, so an encryptor runs
 * the forward transform and a decryptor the inverse one in ECB and CBC.
 */
public class BlockCipherBase implements CipherEngine {
    protected int mode;
    protected int padding;
    protected int blockSize;
    protected byte[] block;
    protected boolean keySet;
    protected boolean ivSet;
    protected boolean encrypting = true;
    protected boolean encryptSupported = true;
    protected boolean decryptSupported = true;
    protected CipherHelper cipherState = new CipherHelper();
    /**
     * Always blockSize bytes long: the constructor cuts a longer IV, zero-pads a shorter one and
     * treats null as empty.
     */
    private byte[] iv;
    /**
     * Chaining value for the next block: the previous ciphertext in CBC and CFB, the last
     * transform output in OFB. processChunk resets it to the IV.
     */
    private byte[] feedback;
    /**
     * Set after the first initCipher, so the engine is bound only once per instance, whatever the
     * later direction.
     */
    private boolean bound;

    protected BlockCipherBase() {
        // Defaults: 8-byte blocks, no IV bytes, ECB, and padding value 2, which means no padding.
        this(null, 8, 8, 1, 2);
    }

    protected BlockCipherBase(byte[] iv, int blockSize, int ivSize, int mode, int padding) {
        this.blockSize = blockSize;
        this.mode = mode;
        this.padding = padding;
        this.block = new byte[blockSize];
        // Arrays.copyOf truncates or appends zero bytes; a 5-byte IV with 8-byte blocks gets three
        // zeros added.
        this.iv = Arrays.copyOf(iv == null ? new byte[0] : iv, blockSize);
        // feedback starts as a copy, so chaining never writes into iv.
        this.feedback = this.iv.clone();
    }

    /**
     * Transforms block in place; by default with the engine bound in initCipher.
     */
    protected void processBlock() throws Exception {
        cipherState.engine.processBlock(block, forward());
    }

    /** Whether a block takes the forward transform: when encrypting, and always in CFB and OFB. */
    protected boolean forward() {
        return encrypting || mode == 3 || mode == 4;
    }

    /**
     * Called once before the first block; binds an engine to cipherState.
     */
    protected void initCipher() throws Exception {
    }

    /** Encrypts a whole message from the IV, padding it when padding is on. */
    public byte[] encrypt(byte[] data) throws ProcessingException {
        encrypting = true;
        return processChunk(data, 0, data.length);
    }

    /** Decrypts a whole message from the IV, removing the padding when padding is on. */
    public byte[] decrypt(byte[] data) throws ProcessingException {
        encrypting = false;
        return processChunk(data, 0, data.length);
    }

    /**
     * Processes a whole message in the current direction, starting again from the IV.
     */
    @Override
    public byte[] processChunk(byte[] chunk, int offset, int length) throws ProcessingException {
        // Resetting feedback here makes every call a new message; calling updateAndCopy alone
        // continues the previous one.
        feedback = iv.clone();
        // CFB and OFB (modes 3 and 4) never pad, since they accept a short last block.
        boolean padded = padding == 1 && mode <= 2;
        byte[] input = Arrays.copyOfRange(chunk, offset, offset + length);
        if (padded && encrypting) {
            // Always adds 1 to blockSize bytes. With 8-byte blocks a 13-byte input gets three
            // bytes of value 3, and a 16-byte input gets a whole block of 8s, so the last byte
            // always tells how much to remove.
            int pad = blockSize - length % blockSize;
            input = Arrays.copyOf(input, length + pad);
            Arrays.fill(input, length, input.length, (byte) pad);
        }
        byte[] output = new byte[input.length];
        updateAndCopy(input, 0, input.length, output, 0);
        if (padded && !encrypting) {
            // The last byte gives the pad length; an empty output yields 0, which the check below
            // rejects.
            int pad = output.length == 0 ? 0 : output[output.length - 1] & 0xff;
            // Only this count byte is checked, against the range 1 to blockSize and the output
            // length.
            if (pad < 1 || pad > blockSize || pad > output.length) {
                throw new CryptoException("Invalid padding.");
            }
            output = Arrays.copyOf(output, output.length - pad);
        }
        return output;
    }

    /**
     * Processes data in the current direction, going on from the previous call's chaining state.
     * ECB and CBC need whole blocks; in CFB and OFB a last short block is allowed.
     */
    @Override
    public int updateAndCopy(byte[] chunk, int sourceOffset, int length, byte[] target, int targetOffset)
            throws ProcessingException {
        // Checked first, so an unsupported direction fails before the engine is bound.
        if (encrypting ? !encryptSupported : !decryptSupported) {
            throw new CryptoException("This cipher cannot " + (encrypting ? "encrypt." : "decrypt."));
        }
        // With 8-byte blocks, 20 bytes fail here in ECB and CBC; in CFB and OFB they pass and are
        // processed as 8, 8 and then 4 bytes.
        if (mode <= 2 && length % blockSize != 0) {
            throw new CryptoException("The data length must be a multiple of the block size.");
        }
        try {
            if (!bound) {
                initCipher();
                bound = true;
            }
            for (int pos = 0; pos < length; pos += blockSize) {
                int n = Math.min(blockSize, length - pos);
                byte[] in = Arrays.copyOfRange(chunk, sourceOffset + pos, sourceOffset + pos + n);
                byte[] out = new byte[n];
                if (mode == 1) {
                    System.arraycopy(in, 0, block, 0, n);
                    processBlock();
                    System.arraycopy(block, 0, out, 0, n);
                } else if (mode == 2) {
                    if (encrypting) {
                        // CBC encryption XORs the plaintext with the previous ciphertext, or with
                        // the IV for the first block, before the transform.
                        for (int i = 0; i < n; i++) block[i] = (byte) (in[i] ^ feedback[i]);
                        processBlock();
                        System.arraycopy(block, 0, out, 0, n);
                        // The ciphertext just produced is the chaining value for the next block.
                        feedback = out.clone();
                    } else {
                        System.arraycopy(in, 0, block, 0, n);
                        processBlock();
                        for (int i = 0; i < n; i++) out[i] = (byte) (block[i] ^ feedback[i]);
                        // Decryption chains on the received ciphertext, not on the plaintext it
                        // outputs.
                        feedback = in.clone();
                    }
                } else {
                    // CFB and OFB transform the chaining value rather than the data and XOR the
                    // result into the data, which is why forward() holds for both directions.
                    System.arraycopy(feedback, 0, block, 0, blockSize);
                    processBlock();
                    for (int i = 0; i < n; i++) out[i] = (byte) (in[i] ^ block[i]);
                    if (mode == 4) {
                        // OFB feeds back the transform output, which does not depend on the data.
                        feedback = block.clone();
                    } else {
                        // CFB feeds back the ciphertext: the output when encrypting, the input
                        // when decrypting. A short last block is zero-padded to blockSize.
                        feedback = Arrays.copyOf(encrypting ? out : in, blockSize);
                    }
                }
                System.arraycopy(out, 0, target, targetOffset + pos, n);
            }
        } catch (ProcessingException e) {
            throw e;
        } catch (Exception e) {
            // Other engine failures become a CryptoException carrying the cause's message; a
            // ProcessingException is rethrown unchanged just above.
            throw new CryptoException(CrmException2.messageOf(e));
        }
        // Reports the full length, since every input byte yields exactly one output byte.
        return length;
    }
}
