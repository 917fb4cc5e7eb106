/*
 * setActive(true) binds a DatagramSocket and starts a daemon thread that loops in receive, copying
 * each datagram out and calling handlePacket with its source. setActive(false) clears the socket
 * field, closes the socket to end that loop, and waits briefly for the thread. Whether the
 * component is active is defined solely by the socket field being non-null. Local host and port
 * changes rebind an active socket at once, remote host and port are read on each send, and
 * broadcast is applied to a live socket immediately.
 */
package ValviTec;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * A UDP endpoint: binds a local host and port when active, sends datagrams to the remote host and
 * port, and hands every received datagram to handlePacket on a receiver thread. Settings are read
 * and written through config("name[=value]").
 */
abstract class UdpComponent
{
    /** Set while a caller applies its default settings. */
    public boolean configuring = false;

    /**
     * rebind holds this lock while it closes and reopens the socket.
     */
    protected final Object sendLock = new Object();

    protected final EncodingSettings encodingSettings = new EncodingSettings();

    private final Object owner;
    private final Object context;
    private String localHost = "";
    private int localPort = 0;
    private String remoteHost = "";
    private int remotePort = 0;
    private int serverPort = 0;
    private boolean broadcast = false;
    /**
     * The socket is non-null exactly while the component is active.
     */
    private DatagramSocket socket = null;
    private Thread receiver = null;

    protected UdpComponent(Object owner, Object context)
    {
        this.owner = owner;
        this.context = context;
    }

    public abstract void handlePacket(byte[] buffer, String srcAddress, int srcPort);

    /**
     * Reads ("name") or writes ("name=value") one setting; a write returns "".
     */
    public String config(String setting)
    {
        return handleSetting(new ConnectionParam(setting));
    }

    /**
     * Subclasses handle their own settings and pass the others here.
     */
    protected String handleSetting(ConnectionParam setting)
    {
        throw new CrmException2("Unknown configuration setting: " + setting.getName());
    }

    public boolean isActive()
    {
        return socket != null;
    }

    /**
     * Activating binds the local host and port and starts the receiver; deactivating closes the
     * socket and waits for the receiver to end.
     */
    public void setActive(boolean active)
    {
        // Asking for the current state does nothing, so close on an inactive component is
        // harmless.
        if (active == isActive())
        {
            return;
        }
        if (active)
        {
            try
            {
                // An empty host binds the wildcard address, and port 0 lets the system choose a
                // port, which getLocalPort then reports.
                InetSocketAddress local = localHost.length() == 0
                    ? new InetSocketAddress(localPort)
                    : new InetSocketAddress(InetAddress.getByName(localHost), localPort);
                // The socket is created unbound so that address reuse can be set before bind,
                // where it takes effect.
                DatagramSocket s = new DatagramSocket(null);
                s.setReuseAddress(true);
                s.bind(local);
                s.setBroadcast(broadcast);
                socket = s;
            }
            catch (IOException e)
            {
                // On a failed bind the field stays null, so the component remains inactive.
                throw new CrmException2(e);
            }
            // The thread keeps its own reference, so it watches the socket it was started with
            // even after the field is cleared or replaced by a rebind.
            final DatagramSocket s = socket;
            receiver = new Thread(() -> receive(s), "udp-receiver");
            // As a daemon thread, the receiver does not keep the JVM running.
            receiver.setDaemon(true);
            receiver.start();
        }
        else
        {
            DatagramSocket s = socket;
            // The field is cleared before the close, so isActive turns false at once. The close
            // makes a blocked receive throw, and the loop then sees the socket closed and exits.
            socket = null;
            s.close();
            try
            {
                // The wait is at most one second. A receiver still inside handlePacket is then
                // dropped from the field and may finish later.
                receiver.join(1000);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that join cleared.
                Thread.currentThread().interrupt();
            }
            receiver = null;
        }
    }

    private void receive(DatagramSocket s)
    {
        // This one buffer is reused for every datagram, which is why each datagram's bytes are
        // copied out before handlePacket.
        byte[] buffer = new byte[65535];
        while (!s.isClosed())
        {
            // A fresh packet each time resets the length to the full buffer, since receive shrinks
            // a packet's length to the datagram it got.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try
            {
                s.receive(packet);
            }
            catch (IOException e)
            {
                // Closing the socket ends the receiver; any other failure is reported.
                if (!s.isClosed() && owner instanceof SyslogHandler)
                {
                    ((SyslogHandler) owner).notifyError(CrmException2.codeOf(e), e.getMessage());
                }
                // After an error the loop re-checks the socket, so a close ends it and any other
                // error just moves on to the next receive.
                continue;
            }
            byte[] data = new byte[packet.getLength()];
            System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
            // handlePacket runs on the receiver thread, so a slow handler delays the next receive.
            handlePacket(data, packet.getAddress().getHostAddress(), packet.getPort());
        }
    }

    /**
     * Sends one datagram to the remote host and port.
     */
    protected void send(byte[] data)
    {
        try
        {
            // The component must be active, and the remote host is looked up again on every send.
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(remoteHost), remotePort));
        }
        catch (IOException e)
        {
            throw new CrmException2(e);
        }
    }

    /**
     * Datagrams are sent whole, so nothing is held back to flush.
     */
    public void flush()
    {
    }

    public void close()
    {
        setActive(false);
    }

    public String getLocalHost()
    {
        return localHost;
    }

    public void setLocalHost(String localHost)
    {
        // Null is stored as "", which binds the wildcard address.
        this.localHost = localHost == null ? "" : localHost;
        rebind();
    }

    public int getLocalPort()
    {
        // While active this reports the port actually bound, so a configured 0 reads back as the
        // chosen port.
        return isActive() ? socket.getLocalPort() : localPort;
    }

    public void setLocalPort(int localPort)
    {
        this.localPort = localPort;
        rebind();
    }

    /**
     * An active component moves to the new local host and port at once.
     */
    private void rebind()
    {
        synchronized (sendLock)
        {
            // An inactive component only stores the new value, which is used at the next
            // activation.
            if (isActive())
            {
                setActive(false);
                setActive(true);
            }
        }
    }

    public String getRemoteHost()
    {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost)
    {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort()
    {
        return remotePort;
    }

    public void setRemotePort(int remotePort)
    {
        this.remotePort = remotePort;
    }

    public void setServerPort(int serverPort)
    {
        this.serverPort = serverPort;
    }

    public boolean isBroadcast()
    {
        return broadcast;
    }

    public void setBroadcast(boolean broadcast)
    {
        this.broadcast = broadcast;
        // An open socket takes the new flag at once; otherwise it is applied at the next bind.
        if (isActive())
        {
            try
            {
                socket.setBroadcast(broadcast);
            }
            catch (SocketException e)
            {
                throw new CrmException2(e);
            }
        }
    }
}
