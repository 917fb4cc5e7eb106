/*
 * Encodes and decodes a tag-48 item made of an object identifier header followed by an optional
 * body item. The body starts as present. During decoding, checkMarker looks at the bytes after the
 * header and marks the body absent when none follows, which also stops encode from writing it.
 * markerSeen limits that check to the first decode of an instance, so a later decode keeps the
 * earlier decision.
 */
package ValviTec;

/**
 * A sequence item made of a header item followed by an optional body item.
 */
class PaddedBlockFilter
    extends AbstractSequenceItem
{

  ObjectIdentifierValue headerCoder;
  public AbstractSequenceItem bodyCoder;

  private boolean markerSeen = false;

  /**
   * Class constructor. Sets the tag to 48 and creates the header and body
   * items.
   */
  public PaddedBlockFilter()
  {
    headerCoder = new ObjectIdentifierValue();
    bodyCoder = new AbstractSequenceItem();
    tag = 48;
    // With optional and present both set, encode writes the body unless a decode has found it
    // absent.
    bodyCoder.setOptional( true );
    bodyCoder.setPresent( true );
  }

  /**
   * Writes the encoded value to the specified stream.
   *
   * @param rtn a DerStream that receives the encoded value of this sequence item.
   * @exception CrmException2 thrown if the item is invalid for any reason.
   */
  @Override
  public void encode(DerStream rtn)
      throws CrmException2
  {
    DerStream data = new DerStream();
    headerCoder.encode( data );

    if( bodyCoder.isPresent() )
    {
      bodyCoder.encode( data );
    }

    data.wrap( tag );
    rtn.write( data.toByteArray() );
  }

  /**
   * Decodes the header and, when enabled, the body of this item.
   *
   * @param data a byte array that contains the data to be decoded.
   * @param index an integer that represents the starting point.
   */
  @Override
  protected int decodeContent(byte[] data, int index)
  {
    int i = index;
    i = headerCoder.decode( data, i );
    if( !headerCoder.decoded )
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

    if( bodyCoder.isPresent() )
    {
      i = bodyCoder.decode( data, i );
      if( !bodyCoder.decoded )
      {
        return i;
      }
      // complete is called only after the body decoded successfully; the early return above skips
      // it.
      bodyCoder.complete();
    }

    return decodeEnd( data, i );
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
          bodyCoder.setPresent( false );
        }
      }
    }
    else
    {
      // the header reaches the length of this item, so there is no body
      if( offset >= start + length )
      {
        bodyCoder.setPresent( false );
      }
    }

    markerSeen = true;
  }
}
