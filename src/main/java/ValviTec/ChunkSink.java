/*
 * Declares a callback that receives a byte-array slice given by offset and length.
 */
package ValviTec;

interface ChunkSink {
  void write(byte[] buffer, int offset, int length);
}
