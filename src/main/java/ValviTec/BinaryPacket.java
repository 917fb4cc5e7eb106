/*
 * Encodes and decodes a DER sequence with tag 0x30 that holds three children: a header item, a
 * SessionEnvelope body and a trailer item. The children are always processed in that fixed order.
 */
package ValviTec;

class BinaryPacket extends AbstractSequenceItem {
    
    AbstractSequenceItem headerSerializer = new AbstractSequenceItem();
    SessionEnvelope bodySerializer = new SessionEnvelope();
    AbstractSequenceItem trailerSerializer = new AbstractSequenceItem();
    
    public BinaryPacket() {
        tag = 0x30;
    }
    
    @Override
    public void encode( DerStream s ) throws CrmException2 {
        // The children are written into a separate stream first, so that one sequence tag and
        // length can wrap their combined content before it is copied into s.
        DerStream messageStream = new DerStream();       
        headerSerializer.encode(messageStream);
        bodySerializer.encode(messageStream);
        trailerSerializer.encode(messageStream);
        messageStream.wrap( tag );
        s.write(messageStream.getBuffer(), messageStream.getOffset(), messageStream.getLength(), messageStream.getTag());
    }
    
    @Override
    public void decode( DerStream s ) throws CrmException2 {
        // Reads the outer header and then the three children from the nested stream; their order
        // must match encode.
        DerStream r = s.openNested();       
        readHeader(r);
        headerSerializer.decode(r);
        bodySerializer.decode(r);
        trailerSerializer.decode(r);
        r.closeNested();        
    }
    
}
