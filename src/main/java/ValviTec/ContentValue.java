/*
 * Encodes and decodes a DER OCTET STRING (tag 4), joining the pieces of a constructed string into
 * one value.
 */
package ValviTec;

/**
 * OCTET STRING.
 */
class ContentValue extends AbstractSequenceItem {
    /**
     * Stays empty until decoded or set, so encode then writes a zero-length string.
     */
    byte[] value = CommonConstants.EMPTY_BYTES;

    ContentValue() {
        tag = 4;
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        stream.write(value, 0, value.length, tag);
    }

    @Override
    protected int decodeContent(byte[] data, int index) {
        // Bit 0x20 of the tag byte marks the constructed form.
        if ((data[start] & 0x20) != 0) {
            // constructed form: the joined content of the inner strings
            int e = DerStream.elementEnd(data, start, data.length);
            if (e < 0) {
                return index;
            }
            // For indefinite length, the two end-of-contents bytes are cut off by stopping at e -
            // 2.
            DerStream inner = new DerStream(data, index, indefiniteLength ? e - 2 : e);
            java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
            while (!inner.atEnd()) {
                ContentValue part = new ContentValue();
                // Each part keeps its own tag, so decode matches whatever the inner element is.
                part.tag = inner.peekTag();
                part.decode(inner);
                joined.writeBytes(part.value);
            }
            value = joined.toByteArray();
            return decodeEnd(data, inner.pos);
        }
        // If the content runs past the data, the index is returned unchanged and nothing is
        // copied.
        if (index + contentLength > data.length) {
            return index;
        }
        // With index 10 and contentLength 3, bytes 10 to 12 are copied and decodeEnd continues at
        // 13.
        value = java.util.Arrays.copyOfRange(data, index, index + contentLength);
        return decodeEnd(data, index + contentLength);
    }
}
