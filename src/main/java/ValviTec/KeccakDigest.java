/*
 * Computes a Keccak sponge hash over 64-bit lanes in a 5x5 state. update buffers input until a
 * full rate-sized block is ready. absorb XORs each block into the first rate/8 lanes and runs the
 * 24-round permutation. digest pads the buffered tail, absorbs it and reads the output bytes from
 * the lanes. The defaults give a 512-bit output with a 72-byte rate, and the variant selects the
 * padding suffix byte. State, buffer and position are shared by these methods, so a digest covers
 * all updates since the last reset.
 */
package ValviTec;

public class KeccakDigest extends Digest
{
    /**
     * Lanes are indexed state[x][y]; lane number x + 5*y is filled from bytes 8*(x + 5*y) onward
     * of each block.
     */
    protected long[][] state = (long[][])null;
    /**
     * Holds the bytes of an incomplete block; update keeps bufferPos below rate, so a full block
     * is never left waiting here.
     */
    protected byte[] buffer = null;
    protected int bufferPos = 0;
    protected int rate;
    protected int variant;
    public static final long[] RC;
    public static final long[][] ROTATION_OFFSETS;
    
    public KeccakDigest() {
        this.hashSize = 512;
        this.rate = 72;
        this.variant = 1;
        try {
            // reset allocates the state and the 144-byte buffer; its checked exception is
            // swallowed here.
            this.reset();
        }
        catch (Exception ex) {}
    }
    
    public void setVariant(final int variant) {
        // Any value other than 1 or 2 throws and leaves the current variant in place.
        if (variant != 1 && variant != 2) {
            throw new CrmException2("Invalid version.");
        }
        this.variant = variant;
    }
    
    /**
     * The target's buffer must be at least as long as this one's; clone meets this by building a
     * fresh, reset instance first.
     */
    protected void copyState(final KeccakDigest target) {
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 5; ++j) {
                target.state[i][j] = this.state[i][j];
            }
        }
        System.arraycopy(this.buffer, 0, target.buffer, 0, this.buffer.length);
        target.bufferPos = this.bufferPos;
        target.rate = this.rate;
        target.hashSize = this.hashSize;
        target.variant = this.variant;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        final KeccakDigest copy = new KeccakDigest();
        this.copyState(copy);
        return copy;
    }
    
    @Override
    protected byte[] digest() {
        // Absorbing the padded tail changes the state.
        this.absorb(this.pad(this.buffer, this.bufferPos), this.rate);
        this.hashValue = new byte[this.hashSize / 8];
        int outPos = 0;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 5; ++j) {
                // Only the first rate/8 lanes (9 for a 72-byte rate) are read, in lane-number
                // order; for 512 bits the byte limit ends output after 64 bytes, eight lanes.
                if (j + 5 * i < this.rate / 8) {
                    long lane = this.state[j][i];
                    int byteIndex = 0;
                    while (byteIndex < 8 && outPos < this.hashSize / 8) {
                        // Each lane is emitted least significant byte first.
                        this.hashValue[outPos++] = (byte)lane;
                        lane >>= 8;
                        ++byteIndex;
                    }
                }
            }
        }
        return this.hashValue;
    }
    
    @Override
    protected void update(final byte[] data, final int offset, final int length) {
        if (data == null) {
            throw new NullArgumentException("data");
        }
        // Input that does not complete the current block is only appended.
        if (length < this.rate - this.bufferPos) {
            System.arraycopy(data, offset, this.buffer, this.bufferPos, length);
            this.bufferPos += length;
            return;
        }
        // Example with rate 72, bufferPos 10 and length 200: 62 bytes complete the buffer, which
        // is absorbed; 72 of the remaining 138 are absorbed as one block, and the last 66 become
        // the new buffer with bufferPos 66.
        int filled = 0;
        if (this.bufferPos > 0) {
            filled = this.rate - this.bufferPos;
            System.arraycopy(data, offset, this.buffer, this.bufferPos, filled);
            this.absorb(this.buffer, this.rate);
        }
        if (length - filled >= this.rate) {
            final byte[] blocks = new byte[length - filled - (length - filled) % this.rate];
            System.arraycopy(data, offset + filled, blocks, 0, blocks.length);
            this.absorb(blocks, blocks.length);
        }
        this.bufferPos = (length - filled) % this.rate;
        if (this.bufferPos > 0) {
            System.arraycopy(data, offset + length - this.bufferPos, this.buffer, 0, this.bufferPos);
        }
    }
    
    @Override
    public void reset() throws WebApiException {
        this.bufferPos = 0;
        this.state = new long[5][];
        for (int i = 0; i < this.state.length; ++i) {
            this.state[i] = new long[5];
        }
        // 144 bytes covers one block at this rate; update writes only into the first rate bytes.
        this.buffer = new byte[144];
    }
    
    private byte[] pad(final byte[] data, final int length) {
        // For a tail shorter than the rate this is exactly one block: bufferPos 10 gives 10 + 72 -
        // 10 = 72 bytes, and bufferPos 0 also gives 72.
        final byte[] padded = new byte[length + this.rate - length % this.rate];
        System.arraycopy(data, 0, padded, 0, length);
        // With only one free byte, the suffix and the end pad bit share it (0x81, or 0x86 for
        // variant 2). Otherwise the
        // suffix byte (0x06 for variant 2, 0x01 for variant 1) follows the data and 0x80 ends the
        // block.
        if (length % this.rate > this.rate - 2) {
            padded[length] = (byte) (this.variant == 2 ? 0x86 : 0x81);
        }
        else {
            if (this.variant == 2) {
                padded[length] = 6;
            }
            else {
                padded[length] = 1;
            }
            padded[padded.length - 1] = -128;
        }
        return padded;
    }
    
    private void absorb(final byte[] data, final int length) {
        // update passes either the full buffer or whole blocks, and pad returns a multiple of the
        // rate, so these calls meet this check.
        if (length % this.rate != 0) {
            throw new CrmException2("The message size must be an integral multiple of the block size.");
        }
        final int laneCount = this.rate / 8;
        for (int i = 0; i < length / this.rate; ++i) {
            for (int j = 0; j < 5; ++j) {
                for (int k = 0; k < 5; ++k) {
                    if (k + 5 * j < laneCount) {
                        final long[] row = this.state[k];
                        final int column = j;
                        // Lane x + 5y of block i comes from byte offset 8*(x + 5y + i*laneCount).
                        row[column] ^= readLane(data, (k + i * laneCount + 5 * j) * 8);
                    }
                }
            }
            permute(this.state);
        }
    }
    
    // Reads eight bytes as a little-endian 64-bit lane.
    private static long readLane(final byte[] data, final int offset) {
        return (long)(data[offset + 7] & 0xFF) << 56 | (long)(data[offset + 6] & 0xFF) << 48 | (long)(data[offset + 5] & 0xFF) << 40 | (long)(data[offset + 4] & 0xFF) << 32 | (long)(data[offset + 3] & 0xFF) << 24 | (long)(data[offset + 2] & 0xFF) << 16 | (long)(data[offset + 1] & 0xFF) << 8 | (long)(data[offset] & 0xFF);
    }
    
    private static void permute(final long[][] state) {
        for (int i = 0; i < 24; ++i) {
            // Each of the 24 rounds uses its own constant from RC.
            keccakRound(state, KeccakDigest.RC[i]);
        }
    }
    
    private static void keccakRound(final long[][] state, final long roundConstant) {
        final long[] columnParity = new long[5];
        final long[] theta = new long[5];
        final long[][] rotated = new long[5][];
        for (int i = 0; i < 5; ++i) {
            rotated[i] = new long[5];
        }
        // Theta: parity of each column x over its five y lanes; each lane is then XORed with the
        // parity of column x-1 and the parity of column x+1 rotated left by one, where (k + 4) % 5
        // gives x-1 without going negative.
        for (int j = 0; j < 5; ++j) {
            columnParity[j] = (state[j][0] ^ state[j][1] ^ state[j][2] ^ state[j][3] ^ state[j][4]);
        }
        for (int k = 0; k < 5; ++k) {
            theta[k] = (columnParity[(k + 4) % 5] ^ (columnParity[(k + 1) % 5] << 1 | columnParity[(k + 1) % 5] >>> 63));
        }
        for (int x = 0; x < 5; ++x) {
            for (int y = 0; y < 5; ++y) {
                final long[] row = state[x];
                final int column = y;
                row[column] ^= theta[x];
            }
        }
        // Rho and pi: each lane is rotated by its offset and moved to position (y, 2x + 3y mod 5);
        // for offset 0 Java takes the shift by 64 mod 64, so the OR just repeats the unrotated
        // lane.
        for (int x = 0; x < 5; ++x) {
            for (int y = 0; y < 5; ++y) {
                rotated[y][mod(2 * x + 3 * y, 5)] = (state[x][y] << (int)KeccakDigest.ROTATION_OFFSETS[x][y] | state[x][y] >>> 64 - (int)KeccakDigest.ROTATION_OFFSETS[x][y]);
            }
        }
        // Chi: each lane is XORed with the complement of the next lane in x ANDed with the one
        // after it, reading only from rotated so that new values do not feed into each other.
        for (int x = 0; x < 5; ++x) {
            for (int y = 0; y < 5; ++y) {
                state[x][y] = (rotated[x][y] ^ (~rotated[mod(x + 1, 5)][y] & rotated[mod(x + 2, 5)][y]));
            }
        }
        // Iota: the round constant goes into lane (0, 0) only.
        final long[] firstRow = state[0];
        firstRow[0] ^= roundConstant;
    }
    
    /**
     * For a positive modulus this returns a value in 0..modulus-1, unlike %, so mod(-1, 5) is 4;
     * the arguments used here are never negative.
     */
    private static int mod(final int value, final int modulus) {
        if (modulus < 0) {
            return mod(-value, -modulus);
        }
        final int remainder = value % modulus;
        if (remainder < 0) {
            return remainder + modulus;
        }
        return remainder;
    }
    
    static {
        RC = new long[] { 1L, 32898L, -9223372036854742902L, -9223372034707259392L, 32907L, 2147483649L, -9223372034707259263L, -9223372036854743031L, 138L, 136L, 2147516425L, 2147483658L, 2147516555L, -9223372036854775669L, -9223372036854742903L, -9223372036854743037L, -9223372036854743038L, -9223372036854775680L, 32778L, -9223372034707292150L, -9223372034707259263L, -9223372036854742912L, 2147483649L, -9223372034707259384L };
        ROTATION_OFFSETS = new long[][] { { 0L, 36L, 3L, 41L, 18L }, { 1L, 44L, 10L, 45L, 2L }, { 62L, 6L, 43L, 15L, 61L }, { 28L, 55L, 25L, 21L, 56L }, { 27L, 20L, 39L, 8L, 14L } };
    }
}
