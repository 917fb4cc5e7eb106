/*
 * Base for primitive elements. It copies exactly the content bytes into contents, lets the
 * subclass interpret them, and then checks that the element ends there.
 */
package ValviTec;

/**
 * A primitive element whose content bytes are kept in contents; decode() interprets them.
 */
abstract class AsnContent extends AbstractSequenceItem {
    byte[] contents = CommonConstants.EMPTY_BYTES;

    @Override
    protected int decodeContent(byte[] data, int index) {
        // Primitive content here must have a definite length.
        if (indefiniteLength) {
            throw new CrmException2(446, "Error decoding.");
        }
        // When the data is short, the content offset is returned with decoded still false, so the
        // caller can try again.
        if (index + contentLength > data.length) {
            return index;
        }
        contents = java.util.Arrays.copyOfRange(data, index, index + contentLength);
        decode();
        return decodeEnd(data, index + contentLength);
    }

    protected abstract void decode();
}
