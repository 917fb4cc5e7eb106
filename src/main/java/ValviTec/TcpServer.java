/*
 * Listens on a ServerSocket and handles each client through the connection object the subclass
 * makes. open starts a daemon thread that accepts clients and lets onConnectionRequest veto each
 * one. An accepted connection is registered under its "ip:port" key and started. The connections
 * report back through the fire methods, which look the key up and call the on hooks. fireClosed
 * removes the entry, and reset closes the listener and every connection.
 */
package ValviTec;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Base of a socket server: listens on LocalHost:LocalPort, asks the subclass for a connection
 * object for each client it accepts, and routes each connection's events back to the subclass.
 */
abstract class TcpServer implements ConnectionOwner
{
  protected final Object syncLock = new Object();

  /**
   * A Hashtable, so each single operation is synchronized between the accept thread and other
   * callers.
   */
  private final Hashtable<String, ConnectionWrapper> connections = new Hashtable<String, ConnectionWrapper>();
  private SslSettings sslSettings;
  private int connectionMode;
  private String localHost = "127.0.0.1";
  /**
   * 0 lets the system pick a free port, which getLocalPort reports once listening.
   */
  private int localPort = 0;
  private ServerSocket listener;

  protected TcpServer(Object owner, Object session)
  {
  }

  protected void setConnectionMode(int mode)
  {
    connectionMode = mode;
  }

  public SslSettings getSslSettings()
  {
    return sslSettings;
  }

  public void setSslSettings(SslSettings settings)
  {
    sslSettings = settings;
  }

  /**
   * Sets ("name=value") or queries ("name") one setting and returns its value, empty after a set.
   */
  public String config(String setting)
  {
    // "LocalPort=8080" sets the port and returns "", while "LocalPort" returns the current value.
    // A setting takes effect at the next open, and unknown names throw error 201.
    return getConnectionProperty(new ConnectionParam(setting));
  }

  protected String getConnectionProperty(ConnectionParam request)
  {
    if (request.nameMatches("LocalHost"))
    {
      if (request.hasNoValue())
        return localHost;
      localHost = request.getValue();
    }
    else if (request.nameMatches("LocalPort"))
    {
      if (request.hasNoValue())
        return "" + getLocalPort();
      localPort = request.getIntValue();
    }
    else
    {
      throw new CrmException2(201, "Unknown setting '" + request.getName() + "'.");
    }
    return "";
  }

  /** The port listened on, once open; the LocalPort setting before. */
  public int getLocalPort()
  {
    return listener != null ? listener.getLocalPort() : localPort;
  }

  /** Starts listening when listen is true; otherwise stops. */
  public void open(boolean listen) throws CrmException2
  {
    if (!listen)
    {
      reset();
      return;
    }
    try
    {
      // Allows 50 pending clients; localHost may be a host name or a literal address.
      listener = new ServerSocket(localPort, 50, InetAddress.getByName(localHost));
    }
    catch (IOException e)
    {
      throw new CrmException2(e, 202, "Cannot listen on " + localHost + ":" + localPort + ": " + e.getMessage());
    }
    // The loop keeps its own reference, so a later change to listener doesn't change the socket it
    // watches. The daemon thread doesn't keep the JVM running.
    final ServerSocket server = listener;
    Thread acceptor = new Thread(() -> acceptLoop(server), "listener " + localPort);
    acceptor.setDaemon(true);
    acceptor.start();
  }

  /**
   * Runs until the socket closes: when reset closes it, accept throws and the thread ends. Clients
   * are taken one at a time here, so a slow hook or createConnection delays the next client.
   */
  private void acceptLoop(ServerSocket server)
  {
    while (!server.isClosed())
    {
      Socket socket;
      try
      {
        socket = server.accept();
      }
      catch (IOException e)
      {
        break;
      }
      String addr = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
      boolean[] accepted = { false };
      onConnectionRequest(addr, 0, accepted);
      try
      {
        if (!accepted[0])
        {
          socket.close();
          continue;
        }
        // The connection goes into the map before start so events it raises already find it, and
        // onConnected follows start.
        ConnectionWrapper connection = createConnection(socket, addr);
        connections.put(addr, connection);
        connection.start();
        onConnected(addr, 0, "Connected.");
      }
      catch (Exception e)
      {
        // A failure after the veto goes to onError and then fireClosed, which calls onDisconnected
        // only if the connection had been registered.
        onError(addr, CrmException2.codeOf(e), CrmException2.messageOf(e));
        fireClosed(addr);
      }
    }
  }

  /** Stops listening and closes every client connection. */
  public void reset() throws CrmException2
  {
    // If closing the listener fails, error 203 is thrown before any connection is closed, and
    // listener stays set.
    try
    {
      if (listener != null)
        listener.close();
    }
    catch (IOException e)
    {
      throw new CrmException2(e, 203, e.getMessage());
    }
    listener = null;
    // Walks a copy of the values so that entries removed while closing don't disturb the loop.
    for (ConnectionWrapper connection : connections.values().toArray(new ConnectionWrapper[0]))
      connection.close();
  }

  /** Writes data to the client of connectionId. */
  public void send(String connectionId, byte[] data) throws IOException
  {
    // onSent runs only after connection.send returns without throwing.
    ConnectionWrapper connection = connections.get(connectionId);
    if (connection == null)
      throw new IOException("No connection " + connectionId + ".");
    connection.send(data);
    onSent(connectionId, data);
  }

  protected abstract ConnectionWrapper createConnection(Socket socket, String addr);

  /**
   * Accepts every client unless overridden. Setting accepted[0] to false closes the socket before
   * any connection is made.
   */
  protected void onConnectionRequest(String addr, int code, boolean[] accepted)
  {
    accepted[0] = true;
  }

  protected void onConnected(String addr, int code, String message)
  {
  }

  protected void onDisconnected(String addr, int code, String message)
  {
  }

  protected void onError(String addr, int code, String message)
  {
  }

  protected void onReceived(String addr, byte[] data)
  {
  }

  protected void onSent(String addr, byte[] data)
  {
  }

  // Events of the connections

  public void fireData(Object connectionId, byte[] data, boolean readCompleted)
  {
    // Data for an id that is no longer registered is dropped. onReceived runs before process, and
    // a process failure goes to onError and closes that connection.
    ConnectionWrapper connection = connections.get((String) connectionId);
    if (connection == null)
      return;
    onReceived((String) connectionId, data);
    try
    {
      connection.process(data);
    }
    catch (Exception e)
    {
      onError((String) connectionId, CrmException2.codeOf(e), CrmException2.messageOf(e));
      connection.close();
    }
  }

  /**
   * The remove guard makes onDisconnected fire only once per connection, even when a close is
   * reported twice.
   */
  public void fireClosed(Object connectionId)
  {
    if (connections.remove((String) connectionId) != null)
      onDisconnected((String) connectionId, 0, "Disconnected.");
  }

  public void fireError(Object connectionId, int code, String message)
  {
    onError((String) connectionId, code, message);
  }

  /**
   * Warnings reach subclasses through onError, like errors.
   */
  public void fireWarning(Object connectionId, int code, String message)
  {
    onError((String) connectionId, code, message);
  }

  /**
   * Info, record and message events are ignored here.
   */
  public void fireInfo(Object connectionId, int code, String message)
  {
  }

  public void fireRecord(String connectionId, byte[] recordBytes, String key, String keyType, String valueType, boolean[] valueNulls)
  {
  }

  public void fireMessage(String connectionId, String message)
  {
  }
}
