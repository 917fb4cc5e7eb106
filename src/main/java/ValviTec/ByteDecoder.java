/*
 * Encodes a text with String.getBytes, which throws UnsupportedEncodingException for an unknown
 * charset name.
 */
package ValviTec;

import java.io.IOException;

/**
 * The bytes of a text in a named character set.
 */
class ByteDecoder
{
  static byte[] decode(String text, String charset) throws IOException
  {
    return text.getBytes(charset);
  }
}
