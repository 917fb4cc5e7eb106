package ValviTec;

/**
 * OCTET STRING.
 */
class ContentValue extends AbstractSequenceItem {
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
        if (indefiniteLength) {
            // constructed form: the joined content of the inner strings
            int e = DerStream.elementEnd(data, start, data.length);
            if (e < 0) {
                return index;
            }
            value = new BerCodec(java.util.Arrays.copyOfRange(data, start, e)).readContent();
            decoded = true;
            return e;
        }
        if (index + contentLength > data.length) {
            return index;
        }
        value = java.util.Arrays.copyOfRange(data, index, index + contentLength);
        return decodeEnd(data, index + contentLength);
    }
}
