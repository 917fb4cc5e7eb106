package ValviTec;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The protocol side of one client of an AbstractCrmConnection server; the engine's subclass
 * reads the client's requests from the data its server hands back and answers them.
 */
abstract class ClientSession extends ConnectionWrapper
{
  protected final AbstractCrmConnection server;
  private final Map<String, Connection> connections = new HashMap<String, Connection>();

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

  /** The connection to the JDBC URL of a database (null: the default one), kept open for the session. */
  protected Connection connection(DatabaseEntry entry) throws SQLException
  {
    String url = server.getSettings().getConnectionString(entry);
    Connection connection = connections.get(url);
    if (connection == null)
    {
      connection = DriverManager.getConnection(url);
      connections.put(url, connection);
    }
    return connection;
  }

  @Override
  public void onClose()
  {
    for (Connection connection : connections.values())
    {
      try
      {
        connection.close();
      }
      catch (SQLException e)
      {
        // the client is gone either way
      }
    }
    connections.clear();
    super.onClose();
  }
}
