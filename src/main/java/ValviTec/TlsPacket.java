/*
 * Encodes and decodes a DER sequence with tag 0x30 holding a PacketHeader, a PaddedBlockFilter and
 * a DerBitString. Encoding writes them in that order into a DerStream, and decoding reads them
 * back from a byte buffer in the same order.
 */
package ValviTec;

class TlsPacket extends AbstractSequenceItem{
    PacketHeader headerSerializer = new PacketHeader();
    PaddedBlockFilter bodySerializer = new PaddedBlockFilter();
    DerBitString trailerSerializer = new DerBitString();
    
    public TlsPacket() {
        tag = 0x30;
    }       
        
    @Override
    public void encode(DerStream packetStream) throws CrmException2 {
        // The children go into a temporary stream, so the tag and length can wrap their combined
        // bytes before they are written out as one array.
        DerStream messageStream = new DerStream();       
        headerSerializer.encode(messageStream);
        bodySerializer.encode(messageStream);
        trailerSerializer.encode(messageStream);        
        messageStream.wrap(tag);
        packetStream.write(messageStream.toByteArray());
    }   
    
    
    @Override
    protected int decodeContent(byte[] buffer, int offset) {
        // A failed child stops decoding and the offset reached so far is returned. decodeEnd runs
        // only after all three children succeed.
        offset = headerSerializer.decode(buffer,offset);
        if (headerSerializer.decoded)
          {
          offset = bodySerializer.decode(buffer,offset);
          if (bodySerializer.decoded)
            {
            offset = trailerSerializer.decode(buffer,offset);
            if (trailerSerializer.decoded)
              offset = decodeEnd(buffer,offset);
            }
          }
        return offset;
    }
}
