/*
 * Wraps header bytes; readSize needs at least three of them.
 */
package ValviTec;

/**
 * Reads a MySQL packet header.
 */
class ByteReader
{
  private final byte[] data;

  ByteReader(byte[] data)
  {
    this.data = data;
  }

  /** The payload length: the header's first three bytes, low byte first. */
  int readSize()
  {
    // Bytes 0x05 0x01 0x00 give 5 + 256 = 261.
    return (data[0] & 0xFF) | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16;
  }
}
