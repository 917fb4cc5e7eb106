package ValviTec;

/**
 * A sequence item made of a header item followed by an optional body item.
 */
class PaddedBlockFilter
    extends AbstractSequenceItem
{

  HeaderItem headerCoder;
  public AbstractSequenceItem bodyCoder;

  private boolean markerSeen = false;

  /**
   * Class constructor. Sets the tag to 48 and creates the header and body
   * items.
   */
  public PaddedBlockFilter()
  {
    headerCoder = new HeaderItem();
    bodyCoder = new AbstractSequenceItem();
    typeTag = 48;
    bodyCoder.setRequired( false );
    bodyCoder.setEnabled( true );
  }

  /**
   * Writes the encoded value to the specified stream.
   *
   * @param rtn a DerStream that receives the encoded value of this sequence item.
   * @exception EncodingException thrown if the item is invalid for any reason.
   */
  @Override
  public void encode(DerStream rtn)
      throws EncodingException
  {
    DerStream data = new DerStream();
    headerCoder.encode( data );

    if( bodyCoder.isEnabled() )
    {
      bodyCoder.encode( data );
    }

    data.wrapWithTag( typeTag );
    rtn.write( data.toByteArray() );
  }

  /**
   * Decodes the header and, when enabled, the body of this item.
   *
   * @param data a byte array that contains the data to be decoded.
   * @param index an integer that represents the starting point.
   */
  @Override
  protected int decodeBlock(byte[] data, int index)
  {
    int i = index;
    i = headerCoder.parse( data, i );
    if( !headerCoder.parsed )
    {
      return i;
    }

    // Not enough data left after the header
    if( indefiniteLength && ( i + 1 ) >= data.length )
    {
      return i;
    }

    if( !markerSeen )
    {
      checkMarker( headerCoder.start + headerCoder.length, data, i );
    }

    if( bodyCoder.isEnabled() )
    {
      i = bodyCoder.parse( data, i );
      if( !bodyCoder.parsed )
      {
        return i;
      }
      bodyCoder.finishParse();
    }

    return finishBlock( data, i );
  }

  /**
   * Checks whether a body follows the header and disables the body item when
   * it does not.
   *
   * @param offset
   *          The end offset of the header.
   * @param data
   *          The data being decoded.
   * @param index
   *          The index in the data to check.
   */
  protected void checkMarker( int offset, byte[] data, int index )
  {
    if( indefiniteLength )
    {
      // two zero bytes at the index mean there is no body
      if( byteAt( data, index ) == 0 )
      {
        if( byteAt( data, index + 1 ) == 0 )
        {
          bodyCoder.setEnabled( false );
        }
      }
    }
    else
    {
      // the header reaches the length of this item, so there is no body
      if( offset >= length )
      {
        bodyCoder.setEnabled( false );
      }
    }

    markerSeen = true;
  }
}
