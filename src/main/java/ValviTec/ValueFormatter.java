/*
 * An item formatter receives the item's row and the evaluated arguments; describe returns text
 * about the formatter.
 */
package ValviTec;

/**
 * An item formatter, such as [item.*]: formats a whole item, given as the row it stands in.
 */
interface ValueFormatter {
  String format(AttributeMetadata contextInfo, String[] params) throws ConnectorException;

  String describe();
}
