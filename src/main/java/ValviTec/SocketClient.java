/*
 * A connection opens lazily in sendCommand. connect starts a daemon reader thread that owns the
 * socket's input: it decodes UTF-8, raises data events, and at end of stream or on error closes
 * the socket and raises the disconnect event. The socket field is volatile, and methods copy it to
 * a local before use because the reader and caller threads both touch it; close clears it first.
 * Buffer size, keep-alive and timeout take effect at the next connect.
 */
package ValviTec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * A plain TCP client. It connects to host (or the remote address set) and port on the first
 * command sent, reads incoming data on its own thread, and reports connected, data, disconnected
 * and error events to its listener.
 */
class SocketClient
{
    /**
     * Codes passed to notifyEvent with a text: host:port for connected, the received text for
     * data, an empty text for disconnected, and the message for an error.
     */
    static final int EVENT_CONNECTED = 1;
    static final int EVENT_DATA = 2;
    static final int EVENT_DISCONNECTED = 3;
    static final int EVENT_ERROR = 4;

    /** Set while the owner applies its default settings. */
    public boolean initializing = false;

    private final ConnectionListener listener;
    private String host = "";
    private String remoteAddress = "";
    private int port = 0;
    private int timeout = 60;
    private int bufferSize = 8192;
    private boolean keepAlive = false;
    private String lastError = "";
    /**
     * Written by the reader thread and read by callers, hence volatile; reset to 0 on each
     * connect.
     */
    private volatile int bytesRead = 0;
    private volatile Socket socket = null;
    private Thread reader = null;

    SocketClient(Object owner, ConnectionListener listener)
    {
        this.listener = listener;
    }

    public int getTimeout()
    {
        return timeout;
    }

    /**
     * Timeout in seconds for connecting and for waiting on the reader at close; 0 waits without
     * limit. An idle connection stays open.
     */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        // A new host drops any remote address, so the host is used at the next connect unless
        // setRemoteAddress is called afterwards.
        this.host = host;
        this.remoteAddress = "";
    }

    public boolean isConnected()
    {
        // Copying the field once keeps the three checks on the same socket even if close runs
        // meanwhile.
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public String getLocalAddress()
    {
        Socket s = socket;
        return s != null ? s.getLocalAddress().getHostAddress() : "";
    }

    public String getRemoteAddress()
    {
        Socket s = socket;
        // Before a connection exists this returns the configured remote address, which may be
        // empty.
        return s != null ? s.getInetAddress().getHostAddress() : remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress)
    {
        this.remoteAddress = remoteAddress;
    }

    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String getLastError()
    {
        return lastError;
    }

    public int getBytesRead()
    {
        return bytesRead;
    }

    public void setBufferSize(int bufferSize)
    {
        this.bufferSize = bufferSize;
    }

    public void setKeepAlive(boolean keepAlive)
    {
        this.keepAlive = keepAlive;
    }

    public String resolveName(String hostName)
    {
        try
        {
            return InetAddress.getByName(hostName).getHostAddress();
        }
        catch (IOException e)
        {
            // fail records the message in lastError before the exception is thrown.
            throw fail(e);
        }
    }

    /**
     * Sends the command followed by CRLF, connecting first when not connected.
     */
    public void sendCommand(String command)
    {
        try
        {
            if (!isConnected())
            {
                // Also runs after the peer or close has dropped the link, opening a new connection
                // with its own reader.
                connect();
            }
            // Reads the field again, after connect has set it.
            OutputStream out = socket.getOutputStream();
            // The command is sent as UTF-8 with CRLF appended, so ABC writes 5 bytes.
            out.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        catch (IOException e)
        {
            throw fail(e);
        }
    }

    private void connect() throws IOException
    {
        // A set remote address takes precedence over the host name.
        String target = remoteAddress.length() > 0 ? remoteAddress : host;
        Socket s = new Socket();
        s.setKeepAlive(keepAlive);
        s.setReceiveBufferSize(bufferSize);
        s.setSendBufferSize(bufferSize);
        // A timeout of 0 gives 0 ms, which Socket.connect treats as no limit; 60 gives 60000 ms.
        s.connect(new InetSocketAddress(InetAddress.getByName(target), port), timeout * 1000);
        // Published before the reader starts; bytesRead is reset so the count covers only this
        // connection.
        socket = s;
        bytesRead = 0;
        listener.notifyEvent(EVENT_CONNECTED, s.getInetAddress().getHostAddress() + ":" + port);
        // The reader gets the socket as an argument, so it closes its own socket even after the
        // field has been cleared or replaced.
        reader = new Thread(() -> read(s), "socket-reader");
        // Daemon, so a blocked reader does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    private void read(Socket s)
    {
        // One decoder for the whole stream keeps a character split between reads whole.
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        // bytes keeps any undecoded tail between reads. chars has the same size, which is enough
        // because UTF-8 never decodes to more chars than bytes.
        ByteBuffer bytes = ByteBuffer.allocate(bufferSize);
        CharBuffer chars = CharBuffer.allocate(bufferSize);
        try
        {
            InputStream in = s.getInputStream();
            int n;
            // Reading into the buffer's free tail keeps leftover bytes at the front; a read of -1
            // at end of stream ends the loop.
            while ((n = in.read(bytes.array(), bytes.position(), bytes.remaining())) > 0)
            {
                bytesRead += n;
                // Advances past the new bytes, then flips so decode starts at the oldest unread
                // byte.
                bytes.position(bytes.position() + n).flip();
                decoder.decode(bytes, chars.clear(), false);
                // Moves an incomplete character's bytes to the front for the next read.
                bytes.compact();
                // No event is raised when a read delivered only part of a character.
                if (chars.position() > 0)
                {
                    listener.notifyEvent(EVENT_DATA, chars.flip().toString());
                }
            }
        }
        catch (IOException e)
        {
            // A close from this side ends the read without an error.
            if (!s.isClosed())
            {
                lastError = e.getMessage();
                listener.notifyEvent(EVENT_ERROR, lastError);
            }
        }
        // Whether reading ended at end of stream, on an error or through a local close, the socket
        // is closed and the disconnect event is raised.
        try
        {
            s.close();
        }
        catch (IOException e)
        {
        }
        listener.notifyEvent(EVENT_DISCONNECTED, "");
    }

    /**
     * Ends sending; the peer sees end of stream and data it still sends is read.
     */
    public void shutdown()
    {
        try
        {
            // Does nothing when not connected.
            if (isConnected())
            {
                socket.shutdownOutput();
            }
        }
        catch (IOException e)
        {
            throw fail(e);
        }
    }

    public void close()
    {
        // The field is cleared before closing, so isConnected turns false at once and a later
        // sendCommand makes a new connection; the close makes the reader's blocked read fail,
        // which it treats as a local close.
        Socket s = socket;
        socket = null;
        if (s != null)
        {
            try
            {
                s.close();
                // Waits up to timeout seconds for the reader to finish; 0 waits without limit, as
                // Thread.join(0) does.
                reader.join(timeout * 1000L);
            }
            catch (IOException e)
            {
                throw fail(e);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Closes the connection and clears the last error and byte count.
     */
    public void reset()
    {
        close();
        lastError = "";
        bytesRead = 0;
    }

    /**
     * Returns rather than throws, so callers write throw fail(e); lastError is set either way.
     */
    private CrmException2 fail(IOException e)
    {
        lastError = e.getMessage();
        return new CrmException2(e);
    }
}
