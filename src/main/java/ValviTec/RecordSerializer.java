/*
 * Serializes a sequence with tag 0x30 made of three child items for name, value and type. Writing
 * goes through a BerCodec, and reading goes back from a byte buffer; both handle the children in
 * the same order.
 */
package ValviTec;

class RecordSerializer extends AbstractSequenceItem
  {
  AbstractSequenceItem nameSerializer   = new AbstractSequenceItem();
  AbstractSequenceItem valueSerializer = new AbstractSequenceItem();
  AbstractSequenceItem typeSerializer  = new AbstractSequenceItem();

  public RecordSerializer()
    {
    tag = 0x30; // The tag for the sequence
    }

  @Override
  public void writeTo( BerCodec s ) throws CrmException2 {
    // The children are encoded into a separate codec, so the sequence tag applies to their whole
    // content before it is added to s as one chunk.
    BerCodec recordStream = new BerCodec();
    nameSerializer.writeTo(recordStream);
    valueSerializer.writeTo(recordStream);
    typeSerializer.writeTo(recordStream);
    recordStream.setTag( tag );
    s.writeChunk(recordStream.toChunk());
    }

  @Override
  protected int decodeContent( byte[] buffer, int offset )
    {
    // Each child is decoded only if the previous one succeeded. On the first failure, the offset
    // reached so far is returned and decodeEnd is skipped.
    offset = nameSerializer.decode(buffer,offset);
    if (nameSerializer.decoded)
      {
      offset = valueSerializer.decode(buffer,offset);
      if (valueSerializer.decoded)
        {
        offset = typeSerializer.decode(buffer,offset);
        if (typeSerializer.decoded)
          offset = decodeEnd(buffer,offset);
        }
      }
    return offset;
    }
  }
