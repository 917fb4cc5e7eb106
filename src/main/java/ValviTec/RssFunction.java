package ValviTec;

/**
 * A formatter or function scripts call by name: [value | name(args)]. describe gives its info
 * XML; evaluate formats the values (the attribute value being formatted) with the arguments.
 */
public interface RssFunction {
  String describe();

  String evaluate(String[] values, String[] args) throws ConnectorException;
}
