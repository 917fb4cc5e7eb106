/*
 * Reads bit fields least-significant-bit first from byte arrays given through setInput, keeping up
 * to 16 not-yet-consumed bits in an int cache. peekBits refills the cache two bytes at a time as a
 * little-endian pair, so setInput and readBytes keep the count of unread buffer bytes even by
 * moving an odd byte into the cache. readBits and tryReadBits peek and then skip, and return -1
 * without consuming anything when too few bits are available. Leftover bytes from an earlier
 * buffer are copied in front of each new input.
 */
package ValviTec;

public class BitInputStream {

    /**
     * Null until the first setInput; because readPos equals limit until then, peekBits returns -1
     * instead of touching it.
     */
    private byte[] buffer;

    private int readPos;

    private int limit;

    private int bitBuffer;

    private int bitCount;

    public BitInputStream() {
        this.readPos = 0;
        this.limit = 0;
        this.bitBuffer = 0;
        this.bitCount = 0;
    }

    /**
     * Refills at most once per call, then masks the low n bits; for example, with bitCount 3 and
     * next bytes 0x34, 0x12, the cache gains 0x1234 shifted left by 3, bitCount becomes 19, and
     * the low n bits are returned.
     */
    public int peekBits(int n) {
        if (this.bitCount < n) {
            if (this.readPos == this.limit) {
                return -1;
            }

            // With one byte left it is taken only if it alone makes up the shortfall; otherwise -1
            // is returned and the byte stays unread.
            if (this.readPos == this.limit - 1) {
                if (this.bitCount + 8 < n) {
                    return -1;
                }

                this.bitBuffer |= (this.buffer[this.readPos++] & 0xFF) << this.bitCount;
                this.bitCount += 8;
            } else {
                this.bitBuffer |= ((this.buffer[this.readPos++] & 0xFF)
                        | ((this.buffer[this.readPos++] & 0xFF) << 8)) << this.bitCount;
                this.bitCount += 16;
            }
        }

        // Keep only the requested bits.
        return this.bitBuffer & ((1 << n) - 1);
    }

    /**
     * Does no checking, so callers must first confirm through peekBits that n bits are cached.
     */
    public void skipBits(int n) {
        this.bitBuffer >>= n;
        this.bitCount -= n;
    }

    public int readBits(int n) throws CrmException2 {
        int result = this.peekBits(n);

        if (result != -1) {
            this.skipBits(n);
        }

        return result;
    }

    public int tryReadBits(int n) {
        int result = this.peekBits(n);

        if (result != -1) {
            this.skipBits(n);
        }

        return result;
    }

    public int getBitCount() {
        return this.bitCount;
    }

    public int getRemaining() {
        // Bytes left in the buffer plus whole bytes in the bit cache.
        return (this.limit - this.readPos) + (this.bitCount >> 3);
    }

    /**
     * Drops the bits below the next byte boundary; for example, bitCount 13 shifts out 5 bits and
     * leaves 8, since the 0xfff8 mask clears the low three bits of the count.
     */
    public void alignToByte() {
        this.bitBuffer >>= this.bitCount & 0x07;
        this.bitCount &= 0xfff8;
    }

    /**
     * Looks only at the byte buffer, so bits still in the cache are not counted.
     */
    public boolean isEmpty() {
        return (this.readPos == this.limit);
    }

    /**
     * Data read by this function will be returned aligned to on-byte boundaries. Make sure you call alignToByte() first if
     * this is not what you want.
     * 
     */
    public int readBytes(byte[] buf, int pos, int len) {
        int total = 0;

        // Hands out whole cached bytes first, low byte first; this expects bitCount to be a
        // multiple of 8.
        while (this.bitCount > 0 && len > 0) {
            buf[pos++] = (byte) this.bitBuffer;
            this.bitBuffer >>= 8;
            this.bitCount -= 8;
            ++total;
            --len;
        }

        if (len != 0) {
            int size = this.limit - this.readPos;

            if (len > size) {
                len = size;
            }

            System.arraycopy(this.buffer, this.readPos, buf, pos, len);

            this.readPos += len;

            // If an odd number of bytes is left after the copy, one more is moved into the cache;
            // for example, 5 bytes left with len 2 leaves 3, so one is cached and 2 remain for
            // paired reads.
            if (((this.readPos - this.limit) & 1) != 0) {
                // Force re-alignment.
                this.bitBuffer = this.buffer[this.readPos++] & 0xFF;
                this.bitCount = 8;
            }

            total += len;
        }

        return total;
    }

    public void setInput(byte[] buffer_value, int offset, int count) throws CrmException2 {
        byte[] newBuffer = buffer_value;
        int newStart = offset;
        int newLimit = offset + count;

        // Unread bytes are copied in front of the new data, so nothing is lost when input arrives
        // in pieces.
        if (this.readPos < this.limit) {
            // Append the remains of the previous buffer.
            newBuffer = new byte[this.limit - this.readPos + count];

            System.arraycopy(this.buffer, this.readPos, newBuffer, 0, this.limit - this.readPos);
            System.arraycopy(buffer_value, offset, newBuffer, this.limit - this.readPos, count);

            newStart = 0;
            count = newBuffer.length;
            newLimit = newBuffer.length;
        }

        // The range check runs after any merge, so a merged buffer is always in range.
        if (newStart < 0 || newLimit > newBuffer.length || newStart > newLimit) {
            throw new CrmException2(199, "Argument out of range");
        }

        // Keep the remaining byte count even.
        if ((count & 1) != 0) {
            // With count 3, the first byte goes above the bits already cached and two bytes remain
            // for the next two-byte refill.
            this.bitBuffer |= (newBuffer[newStart++] & 0xFF) << this.bitCount;
            this.bitCount += 8;
        }

        this.buffer = newBuffer;
        this.readPos = newStart;
        this.limit = newLimit;
    }
}
