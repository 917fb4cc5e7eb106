/*
 * Callback that handles one request item within a servlet context.
 */
package ValviTec;

interface MessageHandler2 {
  void handleRequest(ServletContextHolder context, FormatItem item) throws ConnectorException;
}
