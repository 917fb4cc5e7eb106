/*
 * Encodes and decodes an ASN.1 BIT STRING with tag 3, keeping its contents, unused-bit count
 * included, as one byte array. The default data {0} is an empty bit string with no unused bits.
 */
package ValviTec;

/**
 * BIT STRING; data holds the count of unused bits in its first byte, then the bits.
 */
class DerBitString extends AbstractSequenceItem {
    byte[] data = new byte[] {0};

    DerBitString() {
        tag = 3;
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        BerCodec codec = new BerCodec();
        // BerCodec writes the tag, the length and the bytes of data as they are, so the unused-bit
        // count must already be data's first byte.
        codec.writePrimitiveBytes(data, tag);
        stream.write(codec.toBytes());
    }

    @Override
    protected int decodeContent(byte[] bytes, int index) {
        // With too few bytes left, index is returned unchanged and data is kept, which tells the
        // caller nothing was consumed.
        if (index + contentLength > bytes.length) {
            return index;
        }
        // A BIT STRING needs at least its unused-bits byte, so empty content is rejected.
        if (contentLength == 0) {
            throw new CrmException2(446, "Error decoding.");
        }
        data = java.util.Arrays.copyOfRange(bytes, index, index + contentLength);
        return decodeEnd(bytes, index + contentLength);
    }
}
