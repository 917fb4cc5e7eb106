package ValviTec;

/**
 * A formatter of one value: [value | name(args)] calls evaluate(value, args).
 */
public abstract class FormatterBase implements RssFunction {
  public abstract String evaluate(String value, String[] args) throws ConnectorException;

  public String evaluate(String[] values, String[] args) throws ConnectorException {
    return evaluate(values.length > 0 ? values[0] : null, args);
  }
}
