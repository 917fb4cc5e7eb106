/*
 * Runs the MySQL-protocol server and creates one MysqlSession per accepted client socket, passing
 * the server itself so every session reaches shared settings, databases and logging.
 */
package ValviTec;

import java.net.Socket;

/**
 * The MySQL-protocol server: each client gets a MysqlSession.
 */
class MysqlServer extends AbstractCrmConnection
{
  MysqlServer(Object owner)
  {
    super(owner, null);
  }

  @Override
  ClientSession newSession(Socket socket, String addr)
  {
    // A new session is created for each connection; sessions share no state except through this
    // server.
    return new MysqlSession(this, socket, addr);
  }
}
