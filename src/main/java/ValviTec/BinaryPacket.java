package ValviTec;

class BinaryPacket extends AsnType {
    
    MessageHeader headerSerializer = new MessageHeader();
    SessionEnvelope bodySerializer = new SessionEnvelope();
    MessageTrailer trailerSerializer = new MessageTrailer();
    
    public BinaryPacket() {
        // 0x30 is the DER SEQUENCE tag.
        tag = 0x30;
    }
    
    @Override
    public void writeTo( DerStream s ) throws ExceptionFormatter {
        // The children are encoded into a separate stream first so the sequence length is known
        // before it is written with its tag.
        DerStream messageStream = new DerStream();       
        headerSerializer.writeTo(messageStream);
        bodySerializer.writeTo(messageStream);
        trailerSerializer.writeTo(messageStream);
        messageStream.setTag( tag );
        s.writeRaw(messageStream.getBuffer(), messageStream.getOffset(), messageStream.getLength(), messageStream.getTag());
    }
    
    @Override
    public void readFrom( DerStream s ) throws ExceptionFormatter {
        DerStream r = s.openSequence();       
        // The sequence's own header is consumed before the children, which are read in the same
        // order writeTo writes them.
        readHeader(r);
        headerSerializer.readFrom(r);
        bodySerializer.readFrom(r);
        trailerSerializer.readFrom(r);
        r.closeSequence();        
    }
    
}
