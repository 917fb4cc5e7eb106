package ValviTec;

/**
 * SET OF Attribute, under an IMPLICIT context tag in a SignerInfo.
 */
class AttributeSet extends AbstractSequence {
    AttributeSet(int tag) {
        this.tag = tag;
    }

    @Override
    public void encode(DerStream stream) throws CrmException2 {
        DerStream s = new DerStream();
        for (int i = 0; i < items.size(); i++) {
            ((AbstractSequenceItem) items.get(i)).encode(s);
        }
        s.wrap(tag);
        stream.write(s.toByteArray());
    }

    @Override
    protected AbstractSequenceItem createItem() {
        return new Attribute();
    }
}
