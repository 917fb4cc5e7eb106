/*
 * Builds an outgoing message in a growing byte array or reads an incoming one from a fixed array,
 * each with its own position. Writes append at count, and the At methods patch bytes already
 * written, such as lengths and offsets known only after later fields. Reads move readPos forward
 * and throw CrmException2 when the message is too short.
 */
package ValviTec;

import java.util.Arrays;
import java.nio.charset.StandardCharsets;

/**
 * An NTLM message being written or read: integers are little-endian, and reads go forward from
 * the start of the message given to the constructor.
 */
class NtlmMessageBuffer {
   /**
    * Starts at 64 bytes and doubles whenever full, so count is always the length of the written
    * message.
    */
   private byte[] out = new byte[64];
   private int count = 0;
   private final byte[] in;
   private int readPos = 0;

   NtlmMessageBuffer() {
      this.in = new byte[0];
   }

   NtlmMessageBuffer(byte[] message) {
      this.in = message;
   }

   /** The text in ASCII followed by a NUL ("NTLMSSP" takes 8 bytes). */
   void writeAscii(String text) {
      writeBytes(text.getBytes(StandardCharsets.US_ASCII));
      writeByte(0);
   }

   void writeByte(int value) {
      if (count == out.length) {
         // Example: the 65th byte grows the array from 64 to 128 before it is stored.
         out = Arrays.copyOf(out, count * 2);
      }
      out[count++] = (byte) value;
   }

   void writeShort(int value) {
      writeByte(value);
      // Low byte first: 0x1234 is written as 0x34 then 0x12.
      writeByte(value >>> 8);
   }

   void writeInt(int value) {
      writeShort(value);
      writeShort(value >>> 16);
   }

   void writeLong(long value) {
      writeInt((int) value);
      writeInt((int) (value >>> 32));
   }

   void writeBytes(byte[] data) {
      for (byte b : data) {
         writeByte(b);
      }
   }

   /** Overwrites two bytes already written at position. */
   void writeShortAt(int position, int value) {
      // The position must fall inside what has been written, since toByteArray keeps only the
      // first position() bytes.
      out[position] = (byte) value;
      out[position + 1] = (byte) (value >>> 8);
   }

   /** Overwrites four bytes already written at position. */
   void writeIntAt(int position, int value) {
      writeShortAt(position, value);
      writeShortAt(position + 2, value >>> 16);
   }

   /** The number of bytes written so far. */
   int position() {
      return count;
   }

   byte[] toByteArray() {
      return Arrays.copyOf(out, count);
   }

   /** ASCII text up to its NUL, which is consumed too. */
   String readAscii() {
      int start = readPos;
      // No bounds check here: without a NUL the text runs to the end of the message, and readPos
      // then passes the end, so the next checked read throws.
      while (readPos < in.length && in[readPos] != 0) {
         readPos++;
      }
      String text = new String(in, start, readPos - start, StandardCharsets.US_ASCII);
      readPos++;
      return text;
   }

   byte readByte() {
      checkRead(1);
      return in[readPos++];
   }

   /** An unsigned 16-bit value. */
   int readShort() {
      // Java evaluates left to right, so the first byte read is the low one: bytes 0x01 0x02 give
      // 0x0201, which is 513.
      return (readByte() & 0xff) | (readByte() & 0xff) << 8;
   }

   int readInt() {
      // The high half is shifted into the sign bit, so values of 0x80000000 and above come back
      // negative.
      return readShort() | readShort() << 16;
   }

   byte[] readBytes(int length) {
      checkRead(length);
      byte[] b = readBytesAt(readPos, length);
      readPos += length;
      return b;
   }

   /**
    * Reads at an absolute offset without moving readPos or calling checkRead, for data located
    * through offsets stored in the message.
    */
   byte[] readBytesAt(int offset, int length) {
      return ByteUtil.copy(in, offset, length);
   }

   private void checkRead(int length) {
      if (readPos + length > in.length) {
         throw new CrmException2(0, "Could not process server's NTLM authentication token: message is too short.");
      }
   }
}
