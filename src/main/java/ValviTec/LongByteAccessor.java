/*
 * Reads and writes long values at an offset and size within a byte array by delegating to
 * ByteUtil.
 */
package ValviTec;

class LongByteAccessor extends ByteAccessor {

  @Override
  public void writeValue(long value, byte[] buffer, int offset, int size) {
    ByteUtil.writeLong(value, buffer, offset, size);
  }

  @Override
  public long readValue(byte[] buffer, int offset, int size) {
    return ByteUtil.readLong(buffer, offset, size);
  }
}
