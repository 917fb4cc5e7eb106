/*
 * DER sequence of an algorithm identifier followed by an explicit [0] content value. encode writes
 * both children into a temporary stream, wraps it with the sequence tag and copies the result out.
 * decodeContent reads the identifier, accepts only one object identifier, then decodes the tagged
 * content and checks the end of the sequence.
 */
package ValviTec;

/// Sequence of an object identifier followed by a [0] tagged value.
class CmsEnvelopedDataParser extends AbstractSequenceItem
{
  DefaultAlgorithmIdentifier algorithmIdentifier = new DefaultAlgorithmIdentifier();
  ExplicitTaggedValue content = new ExplicitTaggedValue(0xa0);  // context-specific tag [0]

  public CmsEnvelopedDataParser()
  {
    tag = 0x30;
  }

  @Override
  public void encode(DerStream derStream)
      throws CrmException2 {
    // The children are encoded first into their own stream, because the wrapper needs the complete
    // content before it can emit the tag and length.
    DerStream encodedStream = new DerStream();
    algorithmIdentifier.encode(encodedStream);
    content.encode(encodedStream);
    encodedStream.wrap(tag);
    derStream.write(encodedStream.toByteArray());
  }

  @Override
  protected int decodeContent(byte[] stream, int index)
  {
    // Parse the algorithm identifier.
    index = algorithmIdentifier.decode(stream, index);
    // If the identifier did not decode, the current index is returned without reading the content.
    if (!algorithmIdentifier.decoded)
      return index;

    CrmException2 x = null;
    // Only this one identifier is accepted; any other one throws CrmException2 with code 0xe0 and
    // the identifier in the message.
    if (algorithmIdentifier.oid.equals("1.2.840.113549.1.9.22.1"))
    {
      ContentValue encryptedContentInfo = new ContentValue();
      index = content.decode(stream, index, encryptedContentInfo);
      if (!content.decoded)
        return index;
    }
    else
      x = new CrmException2(0xe0,
          "Unrecognized Content-Type object identifier " + algorithmIdentifier.oid);
    if (x != null)
      throw x;
    return decodeEnd(stream, index);
  }
}
