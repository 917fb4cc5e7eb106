/*
 * Encodes and decodes a DER SEQUENCE built from a fixed, ordered list of parts that a subclass
 * supplies through parts().
 */
package ValviTec;

/**
 * A SEQUENCE of fixed parts, listed in order by parts(): encodes the parts that are present, and
 * decodes each part from the content once the whole element is there.
 */
abstract class PartsSequence extends AbstractSequenceItem {
    protected abstract AbstractSequenceItem[] parts();

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        // Parts go into a separate stream, which is then wrapped in this element's tag and copied
        // out; absent parts add no bytes.
        DerStream s = new DerStream();
        for (AbstractSequenceItem part : parts()) {
            if (part.isPresent()) {
                part.encode(s);
            }
        }
        s.wrap(tag);
        stream.write(s.toByteArray());
    }

    @Override
    protected int decodeContent(byte[] data, int index) {
        // A negative end means the element is not complete in data, so the position comes back
        // unchanged and no part is decoded.
        int e = DerStream.elementEnd(data, start, data.length);
        if (e < 0) {
            return index;
        }
        // With indefinite length, the two end-of-contents bytes before the end are kept out of the
        // parts' range.
        DerStream content = new DerStream(data, index, indefiniteLength ? e - 2 : e);
        for (AbstractSequenceItem part : parts()) {
            part.decode(content);
        }
        return decodeEnd(data, content.pos);
    }
}
