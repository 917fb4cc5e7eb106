package ValviTec;

/**
 * Delegates to a SocketClient and turns its CrmException2 into the unchecked
 * WrappedException.
 */
public class SocketConnectionWrapper implements ConnectionListener {

  /**
   * Creates a new instance without a listener.
   */
  public SocketConnectionWrapper() {
    // Events are dropped until a listener is set.
    this(null);
  }

  /**
   * Creates a new instance that reports events to the given listener.
   */
  public SocketConnectionWrapper(ConnectionListener listener) {
    super();
    this.listener = listener;


    // The initializing flag brackets the default settings; a CrmException2 while applying them
    // is ignored, so the client's own values may remain.
    try {
      // This object is passed for both SocketClient constructor arguments.
      connection = new SocketClient(this, this);
      connection.initializing = true;
      connection.setKeepAlive(false);
      connection.setBufferSize(60);
    } catch (CrmException2 e) {
      // initial settings are best effort
    }
    // Cleared after the try block, so it is reset even when a setting failed.
    connection.initializing = false;
  }

  /**
   * Sets the listener that receives events.
   */
  public void setListener(ConnectionListener listener) {
    this.listener = listener;
  }

  /**
   * @return The timeout for the socket
   */
  public int getTimeout() {
    return (connection.getTimeout());
  }

  /**
   * Set the timeout value for read and write socket operations.
   */
  public void setTimeout(int nTimeout) {
    // Setters rethrow CrmException2 unchecked, so this class's methods declare no checked
    // exceptions.
    try {
      connection.setTimeout(nTimeout);
    } catch (CrmException2 e) {
      throw new WrappedException(e);
    }
  }

  /**
   * @return The host name associated with the object.
   */
  public String getHost() {
    return (connection.getHost());
  }

  /**
   * Set the host name or IP address of the machine that will receive a socket connection.
   */
  public void setHost(String strHost) {
    try {
      connection.setHost(strHost);
    } catch (CrmException2 e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Returns a value that indicates whether the underlying connection is currently established.
   */
  public boolean isConnected() {
    return (connection.isConnected());
  }

  /**
   * @return The local IP address associated with this socket connection.
   */
  public String getLocalAddress() {
    return (connection.getLocalAddress());
  }

  /**
   * Sets the remote address of the connecting socket.
   */
  public void setRemoteAddress(String remoteAddr) {
    try {
      connection.setRemoteAddress(remoteAddr);
    } catch (CrmException2 e) {
      throw new WrappedException(e);
    }
  }

  /**
   * @return The remote IP address associated with this socket connection.
   */
  public String getRemoteAddress() {
    return (connection.getRemoteAddress());
  }

  /**
   * @return The port used for connection.
   */
  public int getPort() {
    return (connection.getPort());
  }

  /**
   * Set the port number being accessed for socket connection.
   */
  public void setPort(int portNumber) {
    try {
      connection.setPort(portNumber);
    } catch (CrmException2 e) {
      throw new WrappedException(e);
    }
  }

  public String getLastError() {
    return (connection.getLastError());
  }

  public int getBytesRead() {
    return (connection.getBytesRead());
  }

  public void setBufferSize(int value) {
    try {
      connection.setBufferSize(value);
    } catch (CrmException2 e) {
      throw new WrappedException(e);
    }
  }

  /**
   * Given a hostname, this method looks up its IP address.
   */
  public String resolveName(String hostName) {
    try {
      return connection.resolveName(hostName);
    } catch (CrmException2 e) {
      throw new WrappedException(e);
    }
  }

  public void reset() {
    try {
      connection.reset();
    } catch (CrmException2 e) {
      throw new WrappedException(e);
    }
  }

  public void close() {
    try {
      connection.close();
    } catch (CrmException2 e) {
      throw new WrappedException(e);
    }
  }

  public void sendCommand(String command) {
    try {
      connection.sendCommand(command);
    } catch (CrmException2 e) {
      throw new WrappedException(e);
    }
  }

  public void shutdown() {
    try {
      // Unlike the other methods, this one does nothing when there is no connection.
      if (connection != null) {
        connection.shutdown();
      }
    } catch (CrmException2 e) {
      throw new WrappedException(e);
    }
  }

  public void notifyEvent(int eventId, String message) {
    // Events are dropped while no listener is set; setListener can replace the listener at any
    // time.
    if (listener != null) {
      listener.notifyEvent(eventId, message);
    }
  }

  public void notifyProgress(int eventId, String strReceipt, String strItem, int nPercentsDone, int nBytesProcessed, int nBytesTotal, String strDescription, boolean canAbort) {
    if (listener != null) {
      listener.notifyProgress(eventId, strReceipt, strItem, nPercentsDone, nBytesProcessed, nBytesTotal, strDescription, canAbort);
    }
  }

  private SocketClient connection = null;
  private ConnectionListener listener = null;

}
