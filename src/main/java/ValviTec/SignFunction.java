/*
 * SQL-style SIGN function. It parses its single argument as a number and returns -1, 0 or 1 as
 * text.
 */
package ValviTec;

public class SignFunction extends ScalarFunctionBase implements RssFunction {
  public String describe() {
    return "<rsb:info title='SIGN ( numeric_expression )' desc='Returns the positive sign (1), 0, or negative sign (-1) of the specified expression.'><" + "ns prefix=SqlMath        name=http://www.vendor.example/formatters/string /><" + "input name='numeric_expression' desc='The expression of an indeterminate data type except for the bit data type.' required='true' /><" + "output desc='The positive sign (1) , 0, or negative sign (-1).' xs:type='int'/></rsb:info>";
  }

  @Override
  public String evaluate(String[] parts) throws ConnectorException {
    if (parts.length == 1) {
      double[] vals = new double[1];
      // An argument that can't be parsed is reported through throwInvalidNumber.
      if (!NumberParser.tryParse(parts[0], vals)) {
        NumberParser.throwInvalidNumber("SIGN", parts[0]);
      }
      // Negative zero also equals 0 here and returns 0. For example, -3.5 gives -1 and 2 gives 1.
      if (vals[0] == 0) {
        return "0";
      } else {
        if (vals[0] < 0) {
          return "-1";
        }
        return "1";
      }
    } else {
      // Zero arguments, or more than one, raise an error.
      throw ErrorFactory.create("SIGN", "You must set one parameter.");
    }
  }
}
