package ValviTec;

/**
 * Message type 48, made of three fields. writeTo and readFrom must handle first, second and third
 * in the same order.
 */
class ThreePartRecord extends BaseMessage {

    MessageField first = new MessageField();
    MessageField second = new MessageField();
    MessageField third = new MessageField();

    public ThreePartRecord() {
        messageType = 48;
    }

    @Override
    public void writeTo(MessageReader pieces) throws MessageException {
        // The fields are written into a separate reader, the header is added, and the result is
        // appended to the caller's reader as one piece.
        MessageReader data = new MessageReader();
        first.writeTo(data);
        second.writeTo(data);
        third.writeTo(data);

        data.writeHeader(messageType);
        pieces.append(data.getBuffer(), data.getPosition(), data.getLength(), data.getBitPosition());
    }

    @Override
    public void readFrom(MessageReader pieces) throws MessageException {
        MessageReader data = pieces.openRecord();
        // The header is read before the fields, and the record is closed only after all three
        // fields have been read.
        readHeader(data);
        first.readFrom(data);
        second.readFrom(data);
        third.readFrom(data);
        data.closeRecord();
    }

}
