/*
 * Its one method takes the run's context and a record source and returns the item, or null when
 * there is none.
 */
package ValviTec;

/**
 * Makes an item of a script run from a record of the request, such as the _input item from the
 * request's inputs; it may make none (null).
 */
interface ItemBuilder {
  FormatItem build(FormatContext context, RecordSource source) throws ConnectorException;
}
