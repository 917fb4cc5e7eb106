package ValviTec;

/**
 * Reads the numeric arguments of functions.
 */
class NumberParser {
  /** Parses text as a number into value[0]; false when it is not one. */
  static boolean tryParse(String text, double[] value) {
    if (text == null || !text.trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) return false;
    value[0] = Double.parseDouble(text.trim());
    return true;
  }

  static void throwInvalidNumber(String function, String text) throws ConnectorException {
    throw CrmFaultFactory.formatTagged(function, "The value '{0}' is not a valid number.", text);
  }
}
