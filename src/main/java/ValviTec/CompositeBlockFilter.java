/*
 * Encodes and decodes a constructed item with tag 48 holding an integer content, a packet and a
 * trailer, always in that order. encode writes all three into a scratch DerStream, wraps them with
 * the tag and appends the result to the caller's stream. decodeContent reads them back in the same
 * order and stops at the first element whose decoded flag stays false, returning the index reached
 * so far.
 */
package ValviTec;

/**
 * A block made of three elements, an integer content, a packet and a
 * trailer, which are encoded and decoded in that order.
 */
class CompositeBlockFilter extends AbstractSequenceItem
{

  DefaultIntegerContent integerContent;
  TlsPacket packet;
  AbstractSequenceItem trailer;

  /**
   * Class constructor. Creates the three elements and sets the tag to 48.
   */
  public CompositeBlockFilter()
  {
    integerContent = new DefaultIntegerContent();
    packet = new TlsPacket();
    trailer = new AbstractSequenceItem();

    tag = 48;
  }

  @Override
  public void encode(DerStream data)
      throws CrmException2
  {
    DerStream rtn = new DerStream();

    integerContent.encode(rtn);
    packet.encode(rtn);
    trailer.encode(rtn);

    // Wrapping happens only after all three elements are written, so the outer tag and length
    // cover the complete content.
    rtn.wrap(tag);
    data.write(rtn.toByteArray());
  }

  /**
   * Decodes the three elements in order, stopping at the first one that is
   * not valid.
   *
   * @param data
   *        a byte array that contains the data to be decoded.
   * @param index
   *        an integer that represents the starting point.
   */
  @Override
  protected int decodeContent(byte[] data, int index)
  {
    int i = index;
    i = integerContent.decode(data, i);
    if (!integerContent.decoded)
    {
      return i;
    }

    i = packet.decode(data, i);
    if (!packet.decoded)
    {
      return i;
    }

    i = trailer.decode(data, i);
    if (!trailer.decoded)
    {
      return i;
    }

    // decodeEnd runs only when all three elements decoded, so a partial item never consumes the
    // end of its enclosing encoding.
    return decodeEnd(data, i);
  }

}
