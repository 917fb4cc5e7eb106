/*
 * DER SEQUENCE (tag 48, 0x30) of two elements. encode writes both into a temporary stream, wraps
 * it under the tag and copies the bytes out; decodeContent reads them in order and returns the
 * current offset early if either fails.
 */
package ValviTec;

class SequenceCodec extends AbstractSequenceItem
{
  DerElement primaryField = new DerElement();
  DerElement secondaryField = new DerElement();

  public SequenceCodec()
  {
    this.tag = 48;
  }

  @Override
  public void encode(DerStream stream) throws CrmException2
  {
    DerStream temp = new DerStream();
    this.primaryField.encode(temp);
    this.secondaryField.encode(temp);
    temp.wrap(this.tag);
    stream.write(temp.toByteArray());
  }

  @Override
  protected int decodeContent(byte[] buffer, int offset)
  {
    offset = this.primaryField.decode(buffer, offset);
    if (!this.primaryField.decoded)
      return offset;
    offset = this.secondaryField.decode(buffer, offset);
    if (!this.secondaryField.decoded)
      return offset;
    return decodeEnd(buffer, offset);
  }
}
