/*
 * DataBuffer whose byte codec is a LongByteAccessor; constructors wrap an existing array, a slice
 * of one, or a new zeroed array of a given size.
 */
package ValviTec;

class ProtocolBuffer extends DataBuffer
{
  ProtocolBuffer()
  {
  }

  ProtocolBuffer(byte[] buffer, int offset, int length)
  {
    this();
    setData(buffer, offset, length);
  }

  ProtocolBuffer(byte[] buffer)
  {
    this(buffer, 0, buffer.length);
  }

  ProtocolBuffer(int size)
  {
    this(new byte[size]);
  }

  @Override
  protected ByteAccessor createCodec()
  {
    return new LongByteAccessor();
  }
}
