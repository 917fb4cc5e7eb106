package ValviTec;

/**
 * Text helpers of the component settings (ConnectionParam): name matching and hex numbers.
 */
class Base64Util
{
  /** Setting names match whatever their case. */
  static boolean matches(String name, String other)
  {
    return name != null && name.equalsIgnoreCase(other);
  }

  static int parseHex(String hex)
  {
    return (int) Long.parseLong(hex, 16);
  }

  static long parseHexLong(String hex)
  {
    return Long.parseUnsignedLong(hex, 16);
  }
}
