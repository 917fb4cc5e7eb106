/*
 * The engine operations the adapter calls: its status, sending packets, opening a database stream,
 * and reading a command's text.
 */
package ValviTec;

/**
 * The protocol engine of one client connection, as ConnectionAdapter sees it.
 */
interface ConnectionEngine
{
  EngineStatus getStatus();

  /** Sends length bytes of b as packets of the type; last marks the end of the reply. */
  boolean send(short type, byte[] b, int length, boolean last);

  ConnectionInfo openStream(String databaseName) throws Exception;

  String readValue(CommandSpec spec, boolean extended) throws CodedException;
}
