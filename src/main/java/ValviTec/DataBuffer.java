/*
 * Reads and writes integers in place in the array it was given, without copying, with positions
 * counted from the window's offset.
 */
package ValviTec;

/**
 * A window on a byte array whose integers are read and written through the subclass's codec.
 */
abstract class DataBuffer
{
  private byte[] data;
  private int offset;
  private int length;
  /**
   * createCodec runs during the base constructor, before any subclass field initializer or
   * constructor body, so it cannot rely on subclass state.
   */
  private final ByteAccessor codec = createCodec();

  protected abstract ByteAccessor createCodec();

  void setData(byte[] data, int offset, int length)
  {
    this.data = data;
    this.offset = offset;
    this.length = length;
  }

  byte[] getData()
  {
    return data;
  }

  int getLength()
  {
    return length;
  }

  /** The integer of size bytes at position (from the window's start). */
  long readNumber(int position, int size)
  {
    return codec.readValue(data, offset + position, size);
  }

  void writeNumber(long value, int position, int size)
  {
    codec.writeValue(value, data, offset + position, size);
  }
}
