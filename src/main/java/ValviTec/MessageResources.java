/*
 * Fills numbered markers in protocol-server message texts and wraps the result in a
 * ConnectorException tagged with the component.
 */
package ValviTec;

/**
 * Message texts of the wire-protocol server, with {0}, {1}, ... filled from the arguments.
 */
class MessageResources
{
  static String format(String text, Object... args)
  {
    // Replaces every occurrence of each marker in turn, e.g. "Unknown {0}" with "db1" gives
    // "Unknown db1".
    for (int i = 0; i < args.length; i++)
      text = text.replace("{" + i + "}", String.valueOf(args[i]));
    return text;
  }

  static ConnectorException createException(String component, String text, Object[] args)
  {
    return new ConnectorException(component, format(text, args));
  }
}
