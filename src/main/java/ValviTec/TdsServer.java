/*
 * Answers each client connection with a new TdsSession bound to this server, its socket and
 * address.
 */
package ValviTec;

import java.net.Socket;

/**
 * The TDS-protocol server: each client gets a TdsSession.
 */
class TdsServer extends AbstractCrmConnection
{
  TdsServer(Object owner)
  {
    super(owner, null);
  }

  @Override
  ClientSession newSession(Socket socket, String addr)
  {
    return new TdsSession(this, socket, addr);
  }
}
