package ValviTec;

/**
 * An element under an EXPLICIT context tag, such as [0]: the tag wraps the encoding of value.
 */
class ExplicitTaggedValue extends AbstractSequenceItem {
    AbstractSequenceItem value = new AbstractSequenceItem();
    private boolean definite = true;

    ExplicitTaggedValue(int tag) {
        this.tag = tag;
    }

    void setExplicitTag(int tag) {
        this.tag = tag;
    }

    /** With false, the tag is written with indefinite length and end-of-contents bytes. */
    void setIndefinite(boolean indefinite) {
        this.definite = !indefinite;
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        DerStream content = new DerStream();
        value.encode(content);
        byte[] inner = content.toByteArray();
        if (inner.length == 0 && optional) {
            // an optional value with nothing in it is left out
            return;
        }
        if (definite) {
            stream.write(inner, 0, inner.length, tag);
        } else {
            stream.write(new byte[] {(byte) tag, (byte) 0x80});
            stream.write(inner);
            stream.write(new byte[2]);
        }
    }

    int decode(byte[] data, int index, AbstractSequenceItem value) {
        this.value = value;
        return decode(data, index);
    }

    @Override
    protected int decodeContent(byte[] data, int index) {
        int i = value.decode(data, index);
        if (!value.decoded) {
            return i;
        }
        return decodeEnd(data, i);
    }
}
