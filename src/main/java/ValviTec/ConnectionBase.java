/*
 * Wraps one accepted socket. start takes the streams, calls opened and launches a daemon reader
 * thread. readLoop copies each received chunk into a fresh array and passes it to onData. When the
 * stream ends or fails, it closes the socket and calls onClose. Subclasses supply the event
 * callbacks and the suspend state. send can be called from any thread and is synchronized, so
 * writes do not interleave. setInputStream must be called before start for reads to go through
 * another stream.
 */
package ValviTec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import javax.net.ssl.SSLSocket;

/**
 * One accepted client socket: a reading thread hands each chunk received to onData, and the
 * end of the stream to onClose; send writes to the socket.
 */
abstract class ConnectionBase
{
  protected final Socket socket;
  protected final boolean tlsEnabled;
  private InputStream input;
  private OutputStream output;

  ConnectionBase(Object owner, Socket socket, Object connectionAttributes)
  {
    this.socket = socket;
    this.tlsEnabled = socket instanceof SSLSocket;
  }

  protected void setInputStream(InputStream stream)
  {
    input = stream;
  }

  protected String getPeerName()
  {
    return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
  }

  /** Starts the thread that reads the socket until the client or the server closes it. */
  void start() throws IOException
  {
    // A stream given earlier through setInputStream is kept; otherwise the socket's own input
    // stream is used.
    if (input == null)
      input = socket.getInputStream();
    output = socket.getOutputStream();
    opened();
    Thread reader = new Thread(this::readLoop, "connection " + getPeerName());
    // A daemon thread, so an open connection does not keep the JVM running.
    reader.setDaemon(true);
    reader.start();
  }

  private void readLoop()
  {
    byte[] chunk = new byte[8192];
    try
    {
      int n;
      // read gives -1 at end of stream, which ends the loop, as does a 0. Each chunk is copied
      // because the 8192-byte buffer is reused on the next read.
      while ((n = input.read(chunk)) > 0)
      {
        byte[] data = new byte[n];
        System.arraycopy(chunk, 0, data, 0, n);
        // readCompleted tells onData whether any bytes remain available to read at this moment.
        onData(data, input.available() == 0);
      }
    }
    catch (Exception e)
    {
      // An error after the socket was already closed, for example by close on another thread, is
      // not reported.
      if (!socket.isClosed())
        onError(CrmException2.codeOf(e), CrmException2.messageOf(e));
    }
    // Reached after both a normal end and an error, so onClose always follows the loop.
    close();
    onClose();
  }

  synchronized void send(byte[] data) throws IOException
  {
    output.write(data);
    output.flush();
  }

  void close()
  {
    try
    {
      socket.close();
    }
    catch (IOException e)
    {
      // already closed
    }
  }

  /** Runs once the connection can send, before anything is read. */
  protected void opened() throws IOException
  {
  }

  /** Data the owner hands back to the connection to act on. */
  protected void process(byte[] data) throws Exception
  {
  }

  public abstract void setSuspended(boolean suspended);

  public abstract boolean isSuspended();

  public abstract void onError(int code, String message);

  public abstract void onClose();

  public abstract void onData(byte[] data, boolean readCompleted);

  public abstract void onWarning(int code, String message);

  public abstract void onInfo(int code, String message);

  public abstract void onRecord(byte[] recordBytes, String key, String keyType, String valueType, boolean[] valueNulls);

  public abstract void onMessage(String message);
}
