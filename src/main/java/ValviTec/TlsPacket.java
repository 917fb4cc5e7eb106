package ValviTec;

class TlsPacket extends PacketBase{
    PacketHeader headerSerializer = new PacketHeader();
    PacketBody bodySerializer = new PacketBody();
    PacketTrailer trailerSerializer = new PacketTrailer();
    
    public TlsPacket() {
        // 0x30 is the DER SEQUENCE tag.
        tag = 0x30;
    }       
        
    @Override
    public void writeTo(PacketStream packetStream) throws EncryptionException {
        // Parts are built in a separate stream so they can be tagged and written as a single byte
        // array.
        PacketStream messageStream = new PacketStream();       
        headerSerializer.writeTo(messageStream);
        bodySerializer.writeTo(messageStream);
        trailerSerializer.writeTo(messageStream);        
        messageStream.setTag(tag);
        packetStream.write(messageStream.toBytes());
    }   
    
    
    @Override
    protected int decodeFrom(byte[] buffer, int offset) {
        // The parts must decode in write order. A failing part stops the chain, returns the offset
        // reached and skips decodeEnd.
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
