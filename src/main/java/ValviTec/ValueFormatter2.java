/*
 * Holds one formatter call, a name and unevaluated argument expressions, and resolves the name in
 * the context's registry on every run. formatItem looks among the item formatters and passes the
 * item copied into a DataRow. formatValue and formatChain look among the plain formatters and pass
 * the value ahead of the arguments. Both build their argument list through arguments, which can
 * put a caller's extra argument first. An unknown name raises a FormatException carrying the
 * call's source location.
 */
package ValviTec;

import java.util.Vector;

/**
 * One formatter call of a formatter chain, name(args): found by name among the registered
 * formatters (or item formatters, for an item) when it runs, with its arguments evaluated then.
 */
class ValueFormatter2 {
  private final String name;
  private final Vector args;
  private final SourceLocation location;

  ValueFormatter2(String name, Vector args, SourceLocation location) {
    this.name = name;
    this.args = args;
    this.location = location;
  }

  /** The evaluated arguments, after arg when it is not empty. */
  private String[] arguments(FormatContext context, String arg) throws ConnectorException {
    // For example, with argument expressions x and y and arg "a", the result is ["a", x, y]
    // evaluated; with arg null or "" it is [x, y].
    int first = arg != null && arg.length() > 0 ? 1 : 0;
    String[] values = new String[args.size() + first];
    if (first == 1) values[0] = arg;
    // The arguments are evaluated fresh on each call, in the given context.
    for (int i = first; i < values.length; i++) values[i] = ((Expression) args.elementAt(i - first)).evaluate(context);
    return values;
  }

  /** Formats a whole item with the item formatter of this name; arg, when not empty, is its first argument. */
  public String formatItem(FormatContext context, FormatItem item, boolean hidden, String arg, int type) throws ConnectorException {
    // The name is lower-cased before lookup, so registry names must be registered in lower case
    // and the call is matched in any case.
    OperationInfo info = context.getRegistry().getItemFormatter(name.toLowerCase());
    if (info == null) throw new FormatException("rsb:format", "Item formatter " + name + " does not exist.", location);
    String[] params = arguments(context, arg);
    // an item formatter formats the item as the row it stands in
    DataRow row = new DataRow();
    row.copyFrom(item);
    // A new formatter instance is created for each call.
    return ((ValueFormatter) info.newInstance()).format(row, params);
  }

  public String formatValue(FormatContext context, String value, String arg) throws ConnectorException {
    return formatChain(context, value, arg);
  }

  public String formatChain(FormatContext context, String value) throws ConnectorException {
    // A null arg means no extra first argument is added.
    return formatChain(context, value, null);
  }

  private String formatChain(FormatContext context, String value, String arg) throws ConnectorException {
    OperationInfo info = context.getRegistry().getFormatter(name.toLowerCase());
    if (info == null) throw new FormatException("rsb:format", "Formatter " + name + " does not exist.", location);
    // the values are the value then the arguments; the arguments alone go as the names, the
    // parameters as written
    String[] args = arguments(context, arg);
    // For example, with value "v" and arguments evaluating to ["2"], values is ["v", "2"] and args
    // stays ["2"].
    String[] values = new String[args.length + 1];
    values[0] = value;
    System.arraycopy(args, 0, values, 1, args.length);
    return ((RssFunction) info.newInstance()).call(values, args);
  }
}
