/*
 * Declares a callback that acts on a FormatContext and may throw ConnectorException.
 */
package ValviTec;

interface Visitor {
  void visit(FormatContext context) throws ConnectorException;
}
