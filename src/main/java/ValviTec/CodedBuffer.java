/*
 * Adds little-endian and UTF-16LE writers to a ByteArrayOutputStream; the finished reply is read
 * with its inherited toByteArray.
 */
package ValviTec;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A reply being built from TDS tokens; numbers are written low byte first, text in UTF-16LE.
 */
class CodedBuffer extends ByteArrayOutputStream
{
  void writeByte(int value)
  {
    write(value & 0xFF);
  }

  void writeShort(int value)
  {
    writeNumber(value, 2);
  }

  void writeInt(int value)
  {
    writeNumber(value, 4);
  }

  void writeLong(long value)
  {
    writeNumber(value, 8);
  }

  void writeNumber(long value, int size)
  {
    // Low byte first: writeInt(0x01020304) writes 04 03 02 01.
    for (int i = 0; i < size; i++)
      write((int) (value >>> (8 * i)) & 0xFF);
  }

  void writeText(String text)
  {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_16LE);
    write(bytes, 0, bytes.length);
  }

  /** Text with its length in characters in one byte (B_VARCHAR). */
  void writeByteText(String text)
  {
    // The prefix counts characters while the text takes two bytes each; writeByte masks, so a
    // 300-character text is announced as 44.
    writeByte(text.length());
    writeText(text);
  }

  /** Text with its length in characters in two bytes (US_VARCHAR). */
  void writeShortText(String text)
  {
    writeShort(text.length());
    writeText(text);
  }
}
