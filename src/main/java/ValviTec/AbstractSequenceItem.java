/*
 * A general ASN.1 element. Decoding reads the header, records its position and sizes, and hands
 * the content to decodeContent. Encoding writes the encoding the element holds. The byte-array
 * decode sets start, headerLength, contentLength and indefiniteLength, and decodeContent and
 * decodeEnd rely on these values to find and check where the element ends. An element of any type
 * keeps only a reference to the array it was decoded from, until complete copies its bytes out. So
 * complete must run before that array changes; encode and decode(DerStream) call it for this
 * reason.
 */
package ValviTec;

import java.util.Arrays;

/**
 * Base of the ASN.1 element classes, and itself an element of any type kept as its encoding.
 * decode(byte[], int) decodes from the start of an element as far as the data goes: it returns
 * the offset reached and sets decoded only when the whole element was there, so a caller can try
 * again with more data. Subclasses decode their content in decodeContent and end with decodeEnd.
 * decode(DerStream) reads the next element of a stream and fails when it is not all there.
 */
class AbstractSequenceItem {
    // Identifier byte; 0 takes any element.
    int tag = 0;
    /**
     * decode(byte[], int) clears this flag first, so a false value after a call means the data ran
     * out before the element was complete.
     */
    boolean decoded = false;
    /**
     * With no length in the header, the content ends at two zero bytes, which decodeEnd reads.
     */
    boolean indefiniteLength = false;
    // Offset of the identifier, header size and content size of the element last decoded.
    int start = 0;
    int headerLength = 0;
    int contentLength = 0;
    // Size of the whole element, header included (of a definite-length element).
    int length = 0;

    /**
     * When an optional element's tag does not match the next identifier byte, the element is taken
     * as absent rather than as an error, and present records that outcome.
     */
    boolean optional = false;
    private boolean present = true;

    // The encoding of an element of any type.
    byte[] encoded = null;
    /**
     * The array the last decoded element lies in. It is held until complete copies the element's
     * bytes, and is null after that.
     */
    private byte[] source = null;

    void setTag(int tag) {
        this.tag = tag;
    }

    void setOptional(boolean optional) {
        this.optional = optional;
    }

    void setPresent(boolean present) {
        this.present = present;
    }

    boolean isPresent() {
        return present;
    }

    public void encode(DerStream stream) throws CrmException2 {
        complete();
        if (encoded == null && tag == 0) {
            // an element of any type that was given no value is written as NULL
            encoded = new byte[] {5, 0};
        }
        // This is reached when a tagged element has neither been decoded nor been given an
        // encoding.
        if (encoded == null) {
            throw new CrmException2(445, "Error encoding.");
        }
        stream.write(encoded);
    }

    /** Writes the encoding of this element into a BER codec being built. */
    public void writeTo(BerCodec codec) throws CrmException2 {
        // The element is encoded on its own first, so the codec receives one chunk of complete
        // bytes.
        BerChunk chunk = new BerChunk();
        chunk.data = encode();
        codec.writeChunk(chunk);
    }

    /** Encodes this element alone. */
    byte[] encode() throws CrmException2 {
        DerStream s = new DerStream();
        encode(s);
        return s.toByteArray();
    }

    public int decode(byte[] data, int index) {
        decoded = false;
        // An optional element whose tag differs from the next byte is marked absent but counted as
        // decoded. The offset is returned unchanged, so the next element reads the same byte. A
        // tag of 0 never counts as a mismatch.
        if (optional && index < data.length && tag != 0 && (data[index] & 0xff) != tag) {
            present = false;
            decoded = true;
            return index;
        }
        // The header comes back as tag, header size and content length, where a negative length
        // means indefinite. Null means the header is not all there yet, so the offset is returned
        // as it was.
        int[] h = DerStream.readHeader(data, index, data.length);
        if (h == null) {
            return index;
        }
        // Unlike short data, a wrong tag on a present element is an error and is never retried.
        if (tag != 0 && h[0] != tag) {
            throw new CrmException2(446, "Error decoding: tag " + h[0] + " where " + tag + " was expected.");
        }
        present = true;
        start = index;
        headerLength = h[1];
        indefiniteLength = h[2] < 0;
        // An indefinite length counts as zero content here, so length covers only the header until
        // decodeContent measures the element. For a definite length, a 2-byte header with 5
        // content bytes gives a length of 7.
        contentLength = indefiniteLength ? 0 : h[2];
        length = headerLength + contentLength;
        return decodeContent(data, index + headerLength);
    }

    /** Decodes a whole encoding that must hold this element and nothing more. */
    void parse(byte[] data) {
        // Running short and having bytes left over after the element are both errors, so the array
        // must hold exactly one element.
        int i = decode(data, 0);
        if (!decoded) {
            throw new CrmException2(447, "No more data.");
        }
        if (i != data.length) {
            throw new CrmException2(446, "Error decoding.");
        }
    }

    /**
     * Keeps the whole element as it is encoded, or, in a subclass that reads its parts from a
     * stream, decodes it through decode(DerStream) once it is all there.
     */
    protected int decodeContent(byte[] data, int index) {
        // A negative end means the element is not all there yet. The content offset is returned so
        // the call can be repeated.
        int e = DerStream.elementEnd(data, start, data.length);
        if (e < 0) {
            return index;
        }
        // A subclass that overrides decode(DerStream) is given the whole element, header included,
        // as a stream. The byte-array path then only marks the element decoded and moves past it.
        if (decodesFromStream()) {
            decode(new DerStream(data, start, e));
            decoded = true;
            return e;
        }
        // Only a reference is kept here and encoded is cleared; complete takes the copy later.
        // length is recomputed from the real end, which also covers an indefinite-length element.
        source = data;
        encoded = null;
        length = e - start;
        decoded = true;
        return e;
    }

    private boolean decodesFromStream() {
        try {
            // Reflection reports whether the runtime class, or any class between it and this one,
            // declares decode(DerStream).
            return getClass().getMethod("decode", DerStream.class).getDeclaringClass() != AbstractSequenceItem.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Takes a copy of the encoding last decoded, so the data it came from may change. */
    void complete() {
        // source is cleared after copying, so a later call keeps the same bytes and does no
        // further work.
        if (source != null) {
            encoded = Arrays.copyOfRange(source, start, start + length);
            source = null;
        }
    }

    /** Checks that the content ended at index and reads the end-of-contents marker if one is due. */
    protected int decodeEnd(byte[] data, int index) {
        if (indefiniteLength) {
            // An indefinite-length element must end with two zero bytes. With fewer than two bytes
            // left, more data is needed, so the index is returned with decoded still false.
            if (index + 1 >= data.length) {
                return index;
            }
            if (data[index] != 0 || data[index + 1] != 0) {
                throw new CrmException2(446, "Error decoding.");
            }
            index += 2;
        } else if (index != start + headerLength + contentLength) {
            throw new CrmException2(446, "Error decoding.");
        }
        decoded = true;
        return index;
    }

    int byteAt(byte[] data, int index) {
        // Returns the unsigned byte value, or -1 past the end, so a caller can tell a missing byte
        // from a zero byte.
        return index < data.length ? data[index] & 0xff : -1;
    }

    int peekTag(byte[] data, int index) {
        return byteAt(data, index);
    }

    /** Decodes the next element of the stream, which must be all there. */
    public void decode(DerStream in) throws CrmException2 {
        // The same optional-element rule as the byte-array decode, applied to the stream's next
        // tag.
        if (optional && tag != 0 && in.peekTag() != tag) {
            present = false;
            return;
        }
        // The whole element is taken from the stream and decoded by itself, so short data or
        // leftover bytes are errors, not retries. complete then copies the bytes, because el is a
        // local array.
        byte[] el = in.readElement();
        int i = decode(el, 0);
        if (!decoded || i != el.length) {
            throw new CrmException2(446, "Error decoding.");
        }
        complete();
    }

    /** Checks that nothing but an end-of-contents marker is left in the stream after this element. */
    void checkEnd(DerStream in) throws CrmException2 {
        // Any byte left in the stream after the element counts as an error.
        if (!in.atEnd()) {
            throw new CrmException2(446, "Error decoding.");
        }
    }

    /** Reads the header of this element at the start of its nested stream and checks the tag. */
    void readHeader(DerStream in) throws CrmException2 {
        // Used inside a nested stream. The header is read at the stream's position, and the
        // position is moved past it to the first content byte. start and headerLength are left
        // unchanged here, unlike in decode(byte[], int).
        int[] h = DerStream.readHeader(in.data, in.pos, in.end);
        if (h == null) {
            throw new CrmException2(447, "No more data.");
        }
        if (tag != 0 && h[0] != tag) {
            throw new CrmException2(446, "Error decoding: tag " + h[0] + " where " + tag + " was expected.");
        }
        indefiniteLength = h[2] < 0;
        contentLength = indefiniteLength ? 0 : h[2];
        in.pos += h[1];
    }
}
