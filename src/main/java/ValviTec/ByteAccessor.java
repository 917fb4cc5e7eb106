/*
 * Subclasses fix the byte order; writeValue and readValue must use the same order to round-trip.
 */
package ValviTec;

/**
 * Number codec of a DataBuffer: reads and writes integers of size bytes at an offset.
 */
abstract class ByteAccessor {

  public abstract void writeValue(long value, byte[] buffer, int offset, int size);

  public abstract long readValue(byte[] buffer, int offset, int size);
}
