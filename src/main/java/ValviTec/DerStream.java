/*
 * The write side collects the encodings of parts in out and, once wrap has set a tag, puts a
 * header from writeHeader in front of them. The read side keeps data, pos and end, and uses the
 * static readHeader and elementEnd to find where each element stops, indefinite-length ones
 * included. openNested and closeNested work as a pair. The child stream shares the array and, once
 * fully read, moves its parent's pos past the element.
 */
package ValviTec;

import java.io.ByteArrayOutputStream;

/**
 * DER stream of the ASN.1 structure classes. Written to, it collects the encodings of the parts of
 * one element; wrap(tag) makes toByteArray return them under that tag and length. Read from, it
 * walks the elements between pos and end of an encoded array; openNested gives the next element
 * as a stream of its own.
 */
class DerStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private int tag = 0;

    byte[] data = CommonConstants.EMPTY_BYTES;
    int pos = 0;
    /**
     * end bounds every read; a nested stream's end is where its element stops, not the end of the
     * array.
     */
    int end = 0;
    private DerStream parent = null;

    DerStream() {
    }

    DerStream(byte[] data) {
        this(data, 0, data.length);
    }

    DerStream(byte[] data, int pos, int end) {
        this.data = data;
        this.pos = pos;
        this.end = end;
    }

    // ---- writing

    void wrap(int tag) {
        this.tag = tag;
    }

    void write(byte[] bytes) {
        out.writeBytes(bytes);
    }

    /** Writes len bytes of buf from off as the content of an element with the given tag (0: as they are). */
    void write(byte[] buf, int off, int len, int tag) {
        // With tag 0 the bytes are expected to carry their own header already.
        if (tag != 0) {
            writeHeader(out, tag, len);
        }
        out.write(buf, off, len);
    }

    byte[] getBuffer() {
        return out.toByteArray();
    }

    int getOffset() {
        // getBuffer returns a new array that starts at its own first byte, so the offset is always
        // 0.
        return 0;
    }

    int getLength() {
        return out.size();
    }

    int getTag() {
        return tag;
    }

    void writeInteger(int value, int tag) {
        BerCodec codec = new BerCodec();
        codec.writeIntegerWithTag(value, tag);
        write(codec.toBytes());
    }

    byte[] toByteArray() {
        // Without wrap the parts come back bare, which suits a stream that only gathers elements
        // that are already complete.
        if (tag == 0) {
            return out.toByteArray();
        }
        ByteArrayOutputStream rc = new ByteArrayOutputStream();
        write(rc, tag);
        return rc.toByteArray();
    }

    private void write(ByteArrayOutputStream rc, int tag) {
        writeHeader(rc, tag, out.size());
        rc.writeBytes(out.toByteArray());
    }

    static void writeHeader(ByteArrayOutputStream bag, int tag, int len) {
        bag.write(tag);
        // Lengths under 128 use the short form, one byte: a length of 5 gives 05.
        if (len < 0x80) {
            bag.write(len);
            return;
        }
        // n is the fewest big-endian bytes that hold len: 300 (0x12C) gives n = 2 and the header
        // bytes 82 01 2C.
        int n = len > 0xffffff ? 4 : len > 0xffff ? 3 : len > 0xff ? 2 : 1;
        bag.write(0x80 | n);
        for (int k = n - 1; k >= 0; k--) {
            bag.write(len >>> (8 * k));
        }
    }

    // ---- reading

    /**
     * Reads the identifier and length at i. Returns {tag, header length, content length or -1 for
     * indefinite length}, or null when the header does not lie wholly before limit.
     */
    static int[] readHeader(byte[] d, int i, int limit) {
        // Two bytes, the identifier and the first length byte, must lie before limit.
        if (i + 1 >= limit) {
            return null;
        }
        int tag = d[i] & 0xff;
        // An identifier with its low five bits all set starts a multi-byte tag, which this reader
        // does not handle.
        if ((tag & 0x1f) == 31) {
            throw new CrmException2(305, "Unsupported version.");
        }
        int b = d[i + 1] & 0xff;
        if (b < 0x80) {
            return new int[] {tag, 2, b};
        }
        int n = b & 0x7f;
        if (n == 0) {
            // Indefinite length is allowed only on constructed encodings (bit 0x20 set); a
            // primitive one has no way to mark its end.
            if ((tag & 0x20) == 0) {
                throw new CrmException2(446, "Error decoding.");
            }
            return new int[] {tag, 2, -1};
        }
        // More than four length bytes cannot fit an int.
        if (n > 4) {
            throw new CrmException2(446, "Error decoding.");
        }
        if (i + 1 + n >= limit) {
            return null;
        }
        // Example: 30 82 01 00 gives n = 2, len = 256 and the result {0x30, 4, 256}.
        int len = 0;
        for (int k = 0; k < n; k++) {
            len = (len << 8) | (d[i + 2 + k] & 0xff);
        }
        // Four length bytes with the top bit set overflow to a negative len.
        if (len < 0) {
            throw new CrmException2(446, "Error decoding.");
        }
        return new int[] {tag, 2 + n, len};
    }

    /**
     * Offset just past the element at i (past its end-of-contents bytes if it has indefinite
     * length), or -1 when it does not end before limit.
     */
    static int elementEnd(byte[] d, int i, int limit) {
        int[] h = readHeader(d, i, limit);
        if (h == null) {
            return -1;
        }
        int p = i + h[1];
        if (h[2] >= 0) {
            // For a definite length, the element ends right after its header and content.
            return p + h[2] <= limit ? p + h[2] : -1;
        }
        // For an indefinite length, each inner element is stepped over, recursing for nested
        // indefinite ones, until the two zero bytes of the end-of-contents marker.
        while (true) {
            if (p + 1 >= limit) {
                return -1;
            }
            if (d[p] == 0 && d[p + 1] == 0) {
                return p + 2;
            }
            p = elementEnd(d, p, limit);
            if (p < 0) {
                return -1;
            }
        }
    }

    int peekTag() {
        return pos < end ? data[pos] & 0xff : -1;
    }

    /** True at the end of the data or at an end-of-contents marker. */
    boolean atEnd() {
        // Also reports the end when the next two bytes are 00 00, so a loop over the members of an
        // indefinite-length element stops at its marker.
        return pos >= end || (pos + 1 < end && data[pos] == 0 && data[pos + 1] == 0);
    }

    /** The next element, header included, as a stream of its own; closeNested moves this one past it. */
    DerStream openNested() {
        int e = elementEnd(data, pos, end);
        if (e < 0) {
            throw new CrmException2(447, "No more data.");
        }
        // The child shares data and starts at the header, so its reader sees the tag and length
        // first; this stream's pos is moved only by closeNested.
        DerStream rc = new DerStream(data, pos, e);
        rc.parent = this;
        return rc;
    }

    /** All content must have been read; an end-of-contents marker is skipped. */
    void closeNested() {
        // An indefinite-length child ends in 00 00, which a member loop stops before; only exactly
        // those last two bytes are skipped.
        if (pos + 2 == end && data[pos] == 0 && data[pos + 1] == 0) {
            pos = end;
        }
        if (pos != end) {
            throw new CrmException2(446, "Error decoding.");
        }
        if (parent != null) {
            // The parent carries on right after this element.
            parent.pos = end;
        }
    }

    /** The whole next element, header included. */
    byte[] readElement() {
        int e = elementEnd(data, pos, end);
        if (e < 0) {
            throw new CrmException2(447, "No more data.");
        }
        byte[] rc = java.util.Arrays.copyOfRange(data, pos, e);
        // pos moves past the whole element, including the marker when the length is indefinite.
        pos = e;
        return rc;
    }
}
