package ValviTec;

/**
 * A block made of three elements, an integer content, a packet and a
 * trailer, which are encoded and decoded in that order.
 */
class CompositeBlockFilter extends EncodedBlock
{

  DefaultIntegerContent integerContent;
  TlsPacket packet;
  TrailerBlock trailer;

  /**
   * Class constructor. Creates the three elements and sets the tag to 48.
   */
  public CompositeBlockFilter()
  {
    integerContent = new DefaultIntegerContent();
    packet = new TlsPacket();
    trailer = new TrailerBlock();

    tag = 48;
  }

  @Override
  public void encode(EncodeBuffer data)
      throws EncryptionException
  {
    EncodeBuffer rtn = new EncodeBuffer();

    integerContent.encode(rtn);
    packet.writeTo(rtn);
    trailer.encode(rtn);

    rtn.wrap(tag);
    data.append(rtn.toByteArray());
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
  protected int processBlock(byte[] data, int index)
  {
    int i = index;
    i = integerContent.decode(data, i);
    if (!integerContent.valid)
    {
      return i;
    }

    i = packet.decode(data, i);
    if (!packet.valid)
    {
      return i;
    }

    i = trailer.decode(data, i);
    if (!trailer.valid)
    {
      return i;
    }

    return completeBlock(data, i);
  }

}
