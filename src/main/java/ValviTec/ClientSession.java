/*
 * A per-client base over ConnectionWrapper. Replies go out through the server's send under this
 * connection's id. Database access goes through open and connection, which share one
 * DatabaseConnectionCache for the session's life. onClose closes every cached connection before
 * the wrapper closes.
 */
package ValviTec;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * The protocol side of one client of an AbstractCrmConnection server; the engine's subclass
 * reads the client's requests from the data its server hands back and answers them.
 */
abstract class ClientSession extends ConnectionWrapper
{
  protected final AbstractCrmConnection server;
  private final DatabaseConnectionCache connections = new DatabaseConnectionCache();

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

  /**
   * The driver's connection to a database (null: the default one), from the session's cache of
   * connections by database name; its text is the database's JDBC URL after the driver prefix.
   */
  protected ConnectionInfo open(DatabaseEntry entry) throws SQLException
  {
    String url = server.getSettings().getConnectionString(entry);
    // The driver text starts after the last ':' before the first '=', so colons in values are
    // skipped: "jdbc:drv:Server=h:1433" gives "Server=h:1433". With no '=', the last ':' counts,
    // so "jdbc:drv:db" gives "db".
    int equals = url.indexOf('=');
    try
    {
      // The default database is cached under the empty name.
      ConnectionInfo info = connections.getConnection(entry == null ? "" : entry.getName(),
          url.substring(url.lastIndexOf(':', equals < 0 ? url.length() : equals) + 1));
      // url is set again on every call, whether the connection was cached or not.
      info.url = url;
      return info;
    }
    catch (ConnectorException e)
    {
      // Only the message carries over into the DriverSQLException.
      throw new DriverSQLException(e.getMessage());
    }
  }

  /** A JDBC connection on the cached connection of the database; closing statements leaves it open. */
  protected Connection connection(DatabaseEntry entry) throws SQLException
  {
    return JdbcObjectFactory.createConnection(open(entry));
  }

  @Override
  public void onClose()
  {
    connections.closeAll();
    super.onClose();
  }
}
