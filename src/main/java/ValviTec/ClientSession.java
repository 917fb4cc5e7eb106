package ValviTec;

import java.io.IOException;
import java.net.Socket;

/**
 * The protocol side of one client of an AbstractCrmConnection server; the engine's subclass
 * reads the client's requests from the data its server hands back and answers them.
 */
abstract class ClientSession extends ConnectionWrapper
{
  protected final AbstractCrmConnection server;

  ClientSession(AbstractCrmConnection server, Socket socket, String addr)
  {
    super(server, socket, null, addr);
    this.server = server;
  }

  /**
   * Sessions talk plain TCP only, so they take the server's setting only when it asks for no SSL.
   */
  boolean enableSsl(boolean ssl)
  {
    return !ssl;
  }

  /** Called when another session changed the server's shared state. */
  void refreshState()
  {
  }

  /** Writes a reply to the client, through the server so that it is traced. */
  protected void reply(byte[] data) throws IOException
  {
    server.send(connectionId, data);
  }
}
