/*
 * Contract for writing a named value with a path and for opening a QueryOutput.
 */
package ValviTec;

interface QuerySink
{
  public void write(String name, String value, String path) throws ConnectorException;
  public QueryOutput open(String value, int end) throws ConnectorException;
}
