/*
 * Declares the four callbacks a response format implements; each receives the request's
 * FormatContext and may fail with ConnectorException.
 */
package ValviTec;

/**
 * Writes the answer to a front-end request in one format: the host hands it each item of the
 * answer and then calls finish; on an error it calls handleError instead of handing more items.
 */
interface ODataWriter {
  void flush(FormatContext context) throws ConnectorException;

  void writeEntity(FormatContext context, FormatItem item) throws ConnectorException;

  void finish(FormatContext context) throws ConnectorException;

  void handleError(FormatContext context, ConnectorException error) throws ConnectorException;
}
