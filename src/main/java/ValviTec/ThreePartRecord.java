package ValviTec;

/**
 * Message type 48, made of three fields. encode and decode must handle first, second and third
 * in the same order.
 */
class ThreePartRecord extends AbstractSequenceItem {

    AbstractSequenceItem first = new AbstractSequenceItem();
    AbstractSequenceItem second = new AbstractSequenceItem();
    AbstractSequenceItem third = new AbstractSequenceItem();

    public ThreePartRecord() {
        tag = 48;
    }

    @Override
    public void encode(DerStream pieces) throws CrmException2 {
        // The fields are written into a separate reader, the header is added, and the result is
        // appended to the caller's reader as one piece.
        DerStream data = new DerStream();
        first.encode(data);
        second.encode(data);
        third.encode(data);

        data.wrap(tag);
        pieces.write(data.getBuffer(), data.getOffset(), data.getLength(), data.getTag());
    }

    @Override
    public void decode(DerStream pieces) throws CrmException2 {
        DerStream data = pieces.openNested();
        // The header is read before the fields, and the record is closed only after all three
        // fields have been read.
        readHeader(data);
        first.decode(data);
        second.decode(data);
        third.decode(data);
        data.closeNested();
    }

}
