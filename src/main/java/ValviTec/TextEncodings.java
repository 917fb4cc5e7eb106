/*
 * Names UTF-8 as the default charset for turning text values into bytes.
 */
package ValviTec;

/**
 * The character set text values are turned into bytes with.
 */
class TextEncodings
{
  static final String defaultEncoding = "UTF-8";
}
