package ValviTec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Parsing and formatting classes for BER

public class BerCodec {
    // Contains the encoded tag, length, & value
    protected byte[] data = CommonConstants.EMPTY_BYTES;

    // Starting offset in data[] of encoded data
    protected int offset = 0;

    // Used to mark start of encoded data
    private int markOffset = 0;
    private int markIndex = 0;

    // End of the encoded data within data[]
    protected int limit = 0;

    // Current identifier (tag & class bits)
    protected int identifier = 0;

    // Number of bytes in current content
    protected int contentLength = 0;

    // True for indefinite length encoding
    protected boolean indefinite = false;

    // True when the parent codec uses indefinite length encoding
    protected boolean constructed = false;

    // true for end-of-contents marker, ber encoding
    protected boolean endOfContents = false;

    // Identifier for constructed codecs
    private int tag = 0;

    // A buffer for constructed types
    private ByteArrayOutputStream buffer = null;

    // For constructed codecs, the parent codec
    protected BerCodec parent = null;

    // Use a definite length encoding
    boolean definiteLength = true;


    // Offset taken from written chunks that need an indefinite length encoding.
    int headerExtra = 0;

    /* Creates a new instance of BerCodec */
    BerCodec(byte[] data, int tag, BerCodec par) {
        // A child codec reads an end-of-contents marker after its content only when its parent
        // used indefinite length.
        this.data = data;
        this.tag = tag;
        this.constructed = par.indefinite;
        this.limit = data.length;
        this.parent = par;
    }

    BerCodec(byte[] data, int tag) {
        this.data = data;
        this.tag = tag;
        this.limit = data.length;
    }

    BerCodec(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    int getTag() {
        return tag;
    }

    int getIdentifier() {
        return identifier;
    }

    /**
     * A null array counts as empty. The data array is replaced by a new one, and limit grows by
     * the appended length.
     */
    void appendBytes(byte[] appended) {
        if (appended == null) appended = new byte[0];
        byte[] previous = this.data;
        this.limit += appended.length;
        this.data = new byte[this.limit];
        System.arraycopy(previous, 0, this.data, 0, previous.length);
        System.arraycopy(appended, 0, this.data, previous.length, appended.length);
    }

    boolean isAtEnd() throws CrmException2 {
        return !hasRemaining();
    }

    /**
     * This only peeks: offset, contentLength and identifier are restored before returning. Running
     * out of data (447) means false; any other error is rethrown.
     */
    protected boolean hasRemaining() throws CrmException2 {
        boolean rc = false;
        int saveOffset = this.offset;
        int saveLength = this.contentLength;
        int saveIdentifier = this.identifier;
        try {
            if (this.offset < this.limit) {
                this.readTag();
                if (this.endOfContents) {
                    rc = false;
                } else {
                    if (this.constructed) {
                        rc = true;
                    } else {
                        // A primitive element counts only if its whole content lies within the
                        // data array.
                        rc = this.offset + this.contentLength - 1 < this.data.length;
                    }
                }
            } else {
                rc = false;
            }
        } catch (CrmException2 se) {
            if (se.getErrorCode() != 447) {
                throw se;
            } else {
                rc = false;
            }
        }
        this.offset = saveOffset;
        this.contentLength = saveLength;
        this.identifier = saveIdentifier;
        return rc;
    }

    /**
     * Drops bytes already read. With limit 10 and offset 4, six bytes remain and offset becomes 0.
     */
    void discardConsumed() {
        this.limit -= this.offset;
        byte[] previous = this.data;
        this.data = new byte[this.limit];
        System.arraycopy(previous, this.offset, this.data, 0, this.limit);
        this.markIndex = 0;
        this.markOffset = 0;
        this.offset = 0;
    }

    /**
     * Replaces the data with the content of the next element only. Offsets into the old array no
     * longer apply, so the seek marks are reset.
     */
    void narrowToContent() throws CrmException2 {
        this.readTag();
        if (this.offset + this.contentLength > this.data.length) {
            throw new CrmException2(447, "No more data.");
        }
        byte[] newdata = new byte[this.contentLength];
        System.arraycopy(this.data, this.offset, newdata, 0, this.contentLength);
        this.data = newdata;
        this.limit = this.contentLength;
        this.markIndex = 0;
        this.markOffset = 0;
        this.offset = 0;
    }

    static String formatOid(int[] ints) {
        // Format the OID in a single, human readable string.
        // E.g. "1.2.840.113549.2.5"
        StringBuffer buf = new StringBuffer();
        int len = ints.length;
        for (int i = 0; i < len; i++) {
            // Masking prints each component as unsigned, so -1 prints as 4294967295.
            buf.append(0xffffffffL & ints[i]);
            if (i < len - 1) {
                buf.append('.');
            }
        }
        return buf.toString();
    }

    BerCodec readOptionalSubtree() throws CrmException2 {
        // If the remaining content of the codec is empty, return null.
        // Otherwise return a new codec for the remaining contents.
        return this.hasRemaining() ? new BerCodec(this.readContent(), this.identifier) : null;
    }

    BerCodec readSubtreeAt(int index) throws CrmException2 {
        byte[] tmp = readBytesAt(index);
        BerCodec rc = new BerCodec(tmp, this.identifier);
        return rc;
    }

    /**
     * Returns null when the read fails with the given error code; any other code is rethrown.
     */
    BerCodec readSubtreeOrNull(int index, int error) {
        try {
            byte[] tmp = readBytesAtOrNull(index, error);
            return tmp == null ? null : new BerCodec(tmp, this.identifier);
        } catch (CrmException2 e) {
            if (e.getErrorCode() != error) {
                throw e;
            } else {
                return null;
            }
        }
    }

    int readIntAt(int index) throws CrmException2 {
        this.seekTo(index);
        return this.readInteger();
    }

    /**
     * Content longer than four bytes is accepted only if the extra leading bytes are zero.
     */
    int readInteger() throws CrmException2 {
        readTag();
        if (this.contentLength > 4) {
            int extra = this.contentLength - 4;
            // Strip off leading bytes.
            for (int i = 0; i < extra; i++) {
                if (this.readByte() != 0) {
                    throw new CrmException2(446, "Error decoding.");
                }
            }
            this.contentLength = 4;
        }
        int value;
        // Check the high-order bit of the first content byte for sign
        // extension.
        if ((this.peekByte() & 0x80) != 0) {
            value = -1;
        } else {
            value = 0;
        }
        for (int i = 0; i < this.contentLength; i++) {
            value = (value << 8) | this.readByte();
        }
        return value;
    }

    byte[] readBytesAt(int index) throws CrmException2 {
        this.seekTo(index);
        return this.readContent();
    }

    /**
     * Returns null when index lies past the last element, or when the read fails with the given
     * error code.
     */
    byte[] readBytesAtOrNull(int index, int error) {
        try {
            this.seekTo(index);
            if (this.offset >= this.limit) {
                return null;
            }
            return this.readContent();
        } catch (CrmException2 e) {
            if (e.getErrorCode() != error) {
                throw e;
            } else {
                return null;
            }
        }
    }

    /**
     * The child shares this data array and starts at the content offset. A definite-length child
     * stops at the end of its content; an indefinite one runs to the end of the data and relies on
     * the end-of-contents marker.
     */
    protected BerCodec openConstructed() throws CrmException2 {
        this.readTag();
        BerCodec rc = null;
        rc = new BerCodec(this.data, this.identifier, this);
        // The offset for the value within the contents of the
        // parent has been set, so reset the offset of the new
        // codec.
        // The limit needs to be updated if the codec is not indefinite.
        rc.offset = this.offset;
        if (!this.indefinite) {
            rc.limit = this.offset + this.contentLength;
        }
        return rc;
    }

    /**
     * All content must be consumed. The two-byte end-of-contents marker is skipped for indefinite
     * parents, and the parent's offset moves past this element.
     */
    protected void closeConstructed() throws CrmException2 {
        if (!this.isAtEnd()) {
            throw new CrmException2(446, "Error decoding.");
        }
        int delta = this.constructed ? 2 : 0;
        this.offset += delta;
        if (this.parent != null) {
            this.parent.offset = this.offset;
        }
    }

    byte[] readContent() throws CrmException2 {
        this.readTag();
        if ((!this.indefinite)) {
            if (this.offset + this.contentLength > this.data.length) {
                throw new CrmException2(447, "No more data.");
            }
            byte[] rc = new byte[this.contentLength];
            System.arraycopy(this.data, this.offset, rc, 0, this.contentLength);
            this.offset += this.contentLength;
            return rc;
        }
        if ((this.identifier & 0x20) == 0) {
            throw new CrmException2(446, "Error decoding.");
        }
        // Steps back over the tag byte and the 0x80 length byte so openConstructed reads the
        // header again. The content is then the joined content of each inner element.
        this.offset -= 2;
        BerCodec sub = this.openConstructed();
        ByteArrayOutputStream ccop = new ByteArrayOutputStream();
        while (!sub.isAtEnd()) {
            byte[] content = sub.readContent();
            ccop.writeBytes(content);
        }
        sub.closeConstructed();
        return ccop.toByteArray();
    }

    String readOid() throws CrmException2 {
        return formatOid(this.readOidArray());
    }

    // Decode the next OID from the data array. Return the
    // formatted ASN.1 OID.
    int[] readOidArray() throws CrmException2 {
        // Max. number of subidentifiers in an object identifier
        int MaxObjID = 255;

        // Index 0 is left free. The first encoded value is split into the first two components at
        // the end.
        int[] tmpOid = new int[MaxObjID];

        // Offset 0 and 1 are reserved for Object id prefix. These are assigned
        // after the number of obj ids is known.
        int i = 1;

        // Read in the tag and the contentLength.
        this.readTag();
        if (this.contentLength == 0) {
            throw new CrmException2(446, "Error decoding.");
        }
        // This length is used to simply walk all the bytes in the OID.
        int len = this.contentLength;

        int byteRead;
        // This is the value assigned to the individual subids.
        int subValue;

        // Continue while we have not walked the entire length of the BER
        // encoded data.
        while (len > 0) {
            // Generates the next sub identifier
            subValue = 0;
            do {
                byteRead = this.readByte();

                // If the suboid is larger than 32-bits (31-bits really) then throw
                // an error. This check makes sure the bits used to detect an
                // overflow are not set before shifting left.
                if ((subValue & 0xFE000000) != 0) {
                    throw new CrmException2(446,
                            "Error decoding: subidentifier too loong.");
                }

                // Shift the subidentifier 7 bits left and add the other 7 bits.
                subValue = (subValue << 7) + (byteRead & ~0x80);

                // Subtract for the contentLength we track.
                len--;

                // If the high bit is set, the next byte continues this id.
            } while ((byteRead & 0x80) != 0);

            // Object identifier too long.
            if (i == MaxObjID) {
                throw new CrmException2(446,
                        "Error decoding: MaxObjID value (" + MaxObjID + ") has been reached.");
            }
            tmpOid[i++] = subValue;
        }

        // Use the exact size to record the OID.
        int[] oid = new int[i];
        System.arraycopy(tmpOid, 0, oid, 0, i);

        // The first two subidentifiers are encoded into the first component using
        // the following algorithm. The first component is calculated from the two
        // subidentifiers x and y by the formula (x * 40) + y.
        byteRead = oid[1];
        // Example: bytes 2A 86 48 give 42 and 840. 42 splits into 1 and 2, so the result is
        // 1.2.840.
        oid[0] = byteRead / 40;
        oid[1] = byteRead % 40;

        return oid;
    }

    void readNull() throws CrmException2 {
        this.readTag();
        if (this.contentLength != 0) {
            throw new CrmException2(446, "Error decoding: malformed NULL.");
        }
    }

    void readTag() throws CrmException2 {
        this.identifier = this.readByte();

        // Tag numbers of 31 or more need the multi-byte tag form, and that form is rejected.
        if ((this.identifier & 0x1f) == 31) {
            throw new CrmException2(305, "Unsupported version.");
        }
        readLength();
    }

    void readLength() throws CrmException2 {
        int lenByte = this.readByte();
        this.indefinite = false;
        // End-of-contents is an identifier byte and a length byte that are both zero, ignoring bit
        // 0x20. contentLength is not changed in that case.
        this.endOfContents = ((this.identifier & ~0x20) == 0)
                && ((lenByte & ~0x20) == 0);
        if (this.endOfContents) {
            return;
        }
        // Long form: the low seven bits give the number of length bytes. 0x82 01 2C means 300;
        // 0x80 alone means indefinite length.
        if ((lenByte & 0x80) > 0) {
            byte n = (byte) (lenByte & ~0x80);
            this.indefinite = n == 0;
            if (this.indefinite) {
                return;
            }
            // Lengths encoded in more than 4 bytes are not supported.
            if (n > 4) {
                throw new CrmException2(446, "Error decoding.");
            }
            this.contentLength = 0;
            for (int i = 0; i < n; i++) {
                lenByte = this.readByte();
                this.contentLength = (this.contentLength << 8) | lenByte;
            }
        } else {
            // Short form: a single byte below 0x80 is the length itself.
            this.contentLength = lenByte;
        }
    }

    protected int peekByte() throws CrmException2 {
        if (this.offset < this.limit) {
            return this.data[this.offset] & 0xff;
        }
        throw new CrmException2(447, "No more data.");
    }

    int readByte() throws CrmException2 {
        if (this.offset < this.limit) {
            return this.data[this.offset++] & 0xff;
        }
        throw new CrmException2(447, "No more data.");
    }

    /**
     * index counts elements from the start of the data. The mark remembers the last seek, so a
     * forward seek continues from there, while a backward seek starts over from 0.
     */
    void seekTo(int index) throws CrmException2 {
        if (index < this.markIndex) {
            // Reset to start from the beginning
            this.markIndex = 0;
            this.markOffset = 0;
        }
        this.offset = this.markOffset;
        while (this.markIndex < index) {
            // Skip past a value.
            this.readTag();
            // Skips the content without reading it, so the element's length must be definite.
            this.offset += this.contentLength;
            this.markIndex++;
        }
        this.markOffset = this.offset;
    }

    BerCodec() {
        this.buffer = new ByteArrayOutputStream();
    }

    /**
     * Any run of non-digits acts as a separator. "1.2.840" gives {1, 2, 840}; a string with no
     * digits gives an empty array.
     */
    static int[] parseOid(String oid) {
        int[] tmp = new int[255];
        int start;
        int stop;
        int i = 0;
        int len = oid.length();
        for (stop = start = 0; start < len; start = stop + 1) {
            for (; (start < len) && !Character.isDigit(oid.charAt(start)); start++)
                ;
            for (stop = start; (stop < len) && Character.isDigit(oid.charAt(stop)); stop++)
                ;
            if (start != stop) {
                tmp[i++] = (int) Long.parseLong(oid.substring(start, stop));
            }
        }
        int[] ids = new int[i];
        System.arraycopy(tmp, 0, ids, 0, i);
        return ids;
    }

    void setTag(int tag) {
        this.tag = tag;
    }

    void writeChunk(BerChunk chunk) throws CrmException2 {
        if (chunk.extra > 0) {
            // Records the position just past the written chunk's extra bytes, within this buffer.
            // Any nonzero value later forces toChunk to use indefinite length.
            this.headerExtra = chunk.extra + this.buffer.size();
        }
        try {
            this.buffer.write(chunk.data);
        } catch (IOException e) {
            throw new CrmException2(e);
        }
    }

    void writeOctetString(byte[] val) throws CrmException2 {
        writeTaggedBytes(val, 4);
    }

    void writeInteger(int val) throws CrmException2 {
        writeIntegerWithTag(val, 2);
    }

    void writeBooleanWithTag(boolean val, int tag) throws CrmException2 {
        try {
            writeTagAndLength(this.buffer, tag, 1);
            // One content byte: 0xFF for true, 0x00 for false.
            this.buffer.write(val ? 0xff : 0);
        } catch (IOException e) {
            throw new CrmException2(e);
        }
    }

    void writeBoolean(boolean val) throws CrmException2 {
        writeBooleanWithTag(val, 1);
    }

    void writeEnumerated(int val) throws CrmException2 {
        writeEnumeratedWithTag(val, 10);
    }

    void writeBytesWithTag(byte[] bytes, int tag) throws CrmException2 {
        writeTaggedBytes(bytes, tag);
    }

    void writeOidWithTag(String oid, int tag) throws CrmException2 {
        writeOidArrayWithTag(parseOid(oid), tag);
    }

    void setSequenceTag() throws CrmException2 {
        this.tag = 48;
    }

    void setSetTag() throws CrmException2 {
        this.tag = 49;
    }

    void writeIntegerWithTag(int val, int tag) throws CrmException2 {
        // Determine the length by stripping off redundant bytes.
        int mask = 0xff800000;
        int len = 4;
        // Drops leading bytes that only repeat the sign. 127 encodes as 7F, 128 as 00 80, and -1
        // as FF.
        while ((((val & mask) == 0) || ((val & mask) == mask)) && (len > 1)) {
            len--;
            val <<= 8;
        }
        try {
            writeTagAndLength(this.buffer, tag, len);
            mask = 0xff000000;
            while (len > 0) {
                this.buffer.write((byte) ((val & mask) >>> 24));
                val <<= 8;
                len--;
            }
        } catch (IOException e) {
            throw new CrmException2(e);
        }
    }

    void writeEnumeratedWithTag(int val, int tag) throws CrmException2 {
        int mask = 0xffffff00;
        int octet = (val & mask) >>> 24;
        int len = 4;
        // A set high bit in the leading byte needs an extra zero byte.
        boolean pad = (octet & 0x80) != 0;
        if (pad) {
            len++;
        }
        mask = 0xff800000;
        // Strip off uneeded bytes off the front.
        while (((val & mask) == 0) && (len > 1)) {
            len--;
            val <<= 8;
        }
        try {
            writeTagAndLength(this.buffer, tag, len);
        } catch (IOException e) {
            throw new CrmException2(e);
        }
        if (pad) {
            // Add a padding byte to avoid setting the high order bit.
            this.buffer.write(0);
            len--;
        }
        mask = 0xff000000;
        while (len > 0) {
            this.buffer.write((byte) ((val & mask) >>> 24));
            val <<= 8;
            len--;
        }
    }

    void writeTaggedBytes(byte[] bytes, int tag) throws CrmException2 {
        if (bytes == null) {
            throw new CrmException2(445, "Error encoding.");
        }
        try {
            writeTagAndLength(this.buffer, tag, bytes.length);
            this.buffer.write(bytes);
        } catch (IOException e) {
            throw new CrmException2(e);
        }
    }

    void writePrimitiveBytes(byte[] bytes, int tag) throws CrmException2 {
        // Rejects null, an empty array, or a first byte greater than 7, all with code 445.
        if ((bytes == null) || (bytes.length == 0) || (bytes[0] > 7)) {
            throw new CrmException2(445, "Error encoding.");
        }
        writeTaggedBytes(bytes, tag);
    }

    void writeNullWithTag(int tag) throws CrmException2 {
        try {
            writeTagAndLength(this.buffer, tag, 0);
        } catch (IOException e) {
            throw new CrmException2(e);
        }
    }

    private void writeOidArrayWithTag(int[] ids, int tag) throws CrmException2 {
        int index = 0;
        int size = ids.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // With two or more components, the first byte is 40 times the first plus the second, so
        // 1.2 gives 42.
        if (size < 2) {
            bytes.write(0);
            index += 1;
        } else {
            int fst = 40 * ids[0] + ids[1];
            bytes.write(fst);
            index += 2;
        }
        while (index < size) {
            int oneId = ids[index++];
            // Values from 0 to 126 take one byte. Larger ones are split into 7-bit groups, with
            // the high bit set on every byte except the last; 840 becomes 86 48.
            if (0 <= oneId && oneId < 127) {
                bytes.write(oneId);
            } else {
                int mask = 127;
                int len = 0;
                int omask = 127;
                int olen = 0;
                while (omask != 0) {
                    if ((oneId & omask) != 0) {
                        mask = omask;
                        len = olen;
                    }
                    omask <<= 7;
                    olen += 7;
                }
                while (mask != 127) {
                    if (mask == 0x01E00000) mask = 0x0FE00000;
                    int chunk = ((oneId & mask) >>> len);
                    chunk |= 0x80;
                    bytes.write(chunk);
                    mask >>>= 7;
                    len -= 7;
                }
                bytes.write(oneId & mask);
            }
        }
        byte[] tmp = bytes.toByteArray();
        try {
            writeTagAndLength(this.buffer, tag, tmp.length);
            this.buffer.write(tmp);
        } catch (IOException e) {
            throw new CrmException2(e);
        }
    }

    void writeSubtree(BerCodec subtree) throws CrmException2 {
        try {
            // A subtree with tag 0 is written inline with no header. Otherwise it is always
            // written with a definite length.
            if (subtree.tag != 0) {
                writeTagAndLength(this.buffer, subtree.tag, subtree.buffer.size());
            }
            this.buffer.write(subtree.buffer.toByteArray());
        } catch (IOException e) {
            throw new CrmException2(e);
        }
    }

    private static void writeTagAndLength(OutputStream bag, int tag, int len) throws IOException {
        bag.write(tag);
        writeLength(bag, len);
    }

    private static void writeTagWithIndefinite(OutputStream bag, int tag) throws IOException {
        bag.write(tag);
        bag.write(0x80);
    }

    /**
     * Lengths below 128 take one byte. Otherwise a count byte ORed with 0x80 is followed by the
     * big-endian length; 300 becomes 82 01 2C.
     */
    private static void writeLength(OutputStream bag, int len) throws IOException {
        if (len < 0x80) {
            bag.write(len);
        } else {
            // Calulate the number of bytes needed to represent the length
            int bytes = 0;
            for (int k = 0; k < 4; ++k) {
                if ((len >>> (8 * k)) != 0) {
                    bytes = k + 1;
                }
            }
            bag.write(bytes | 0x80);
            for (int k = bytes; k > 0; --k) {
                bag.write((len >>> (8 * k - 8)) & 0xff);
            }
        }
    }

    void setDefiniteLength(boolean value) {
        this.definiteLength = value;
    }

    byte[] toBytes() {
        return toChunk().data;
    }

    BerChunk toChunk() throws CrmException2 {
        BerChunk rc = new BerChunk();
        if (tag != 0) {
            ByteArrayOutputStream bag = new ByteArrayOutputStream();
            try {
                // An indefinite-length child chunk, or definite length being turned off, makes
                // this element indefinite too. That encoding is tag, 0x80, content, then 00 00.
                if (headerExtra > 0 || !definiteLength) {
                    writeTagWithIndefinite(bag, tag);
                    // The 2 counts the end-of-contents bytes added below.
                    rc.extra = headerExtra + 2;
                } else {
                    writeTagAndLength(bag, tag, buffer.size());
                }
                bag.write(this.buffer.toByteArray());
                // Append the end-of-contents bytes, if required.
                if (rc.extra != 0) {
                    bag.write(new byte[2]);
                }
                rc.data = bag.toByteArray();
            } catch (IOException e) {
                throw new CrmException2(e);
            }
        } else {
            // Without a tag the buffer is returned as it stands, and the child's extra count
            // passes through unchanged.
            rc.data = buffer.toByteArray();
            rc.extra = headerExtra;
        }
        return rc;
    }
}
