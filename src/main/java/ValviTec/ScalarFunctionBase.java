package ValviTec;

/**
 * A function of its arguments, such as COT(x): as a formatter, [value | name(args)] calls
 * evaluate with the value followed by the arguments.
 */
public abstract class ScalarFunctionBase implements RssFunction {
  public abstract String evaluate(String[] args) throws ConnectorException;

  public String evaluate(String[] values, String[] args) throws ConnectorException {
    String[] all = new String[values.length + args.length];
    System.arraycopy(values, 0, all, 0, values.length);
    System.arraycopy(args, 0, all, values.length, args.length);
    return evaluate(all);
  }
}
