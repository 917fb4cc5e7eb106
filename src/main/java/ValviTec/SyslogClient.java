package ValviTec;

/**
 * A Syslog client that allows messages to be sent via SysLog.
 */
public class SyslogClient implements SyslogHandler
{
    /** The UDP client to use for sending messages */
    private SyslogMessageReceiver client = null;
    /** An optional listener for syslog messages */
    private SyslogListener listener = null;

    /** Constructs a Syslog client without a listener */
    public SyslogClient()
    {
        // A null listener makes notifyError and notifyMessage drop every event until setListener
        // is called.
        this(null);
    }

    /**
     * Constructs a Syslog client with the specified listener
     * @param listener the listener to use
     */
    public SyslogClient(SyslogListener listener)
    {
        // Create the UDP client
        this.listener = listener;
        // A CrmException2 from any setter skips the remaining setters, and those settings keep
        // the client's own values.
        try
        {
            client = new SyslogMessageReceiver(this, this);
            // configuring stays true while the defaults are applied.
            client.configuring = true;
            client.setActive(false);
            // Port 514 is used both locally and remotely, and the remote host is the limited
            // broadcast address.
            client.setLocalPort(514);
            client.setRemoteHost("255.255.255.255");
            client.setRemotePort(514);
            // Receiving on the local port starts here; setPort moves it.
            client.setActive(true);
        }
        catch (CrmException2 e)
        {
            // configuration errors are ignored here
        }
        // This runs after the try/catch, so the flag is cleared even when a setter threw.
        client.configuring = false;
    }

    /**
     * Sets the syslog listener
     * @param listener the listener to use
     */
    public void setListener(SyslogListener listener)
    {
        // The listener can be replaced at any time. Events after the call go to the new listener,
        // and null stops delivery.
        this.listener = listener;
    }

    /**
     * Returns a boolean indicating whether broadcast mode is enabled
     * @return true if broadcast mode is enabled
     */
    public boolean isBroadcast()
    {
        return (client.isBroadcast());
    }

    /**
     * Sets the boolean indicating whether broadcast mode is enabled
     * @param isBroadcast true if broadcast mode is enabled
     */
    public void setBroadcast(boolean isBroadcast)
    {
        try
        {
            // CrmException2 is wrapped because the method declares no checked exception, so
            // WrappedException must be unchecked.
            client.setBroadcast(isBroadcast);
        }
        catch (CrmException2 e)
        {
            throw new WrappedException (e);
        }
    }

    /**
     * Returns the local host name
     * @return host name
     */
    public String getHost()
    {
        return (client.getLocalHost());
    }

    /**
     * Sets the local host
     * @param host the host name
     */
    public void setSource(String host)
    {
        try
        {
            // This sets the local host, while getSource reads the remote host.
            client.setLocalHost(host);
        }
        catch (CrmException2 e)
        {
            throw new WrappedException (e);
        }
    }

    /**
     * Returns the local port
     * @return port number
     */
    public int getPort()
    {
        return (client.getLocalPort());
    }

    /**
     * Sets the local port
     * @param port the port number
     */
    public void setPort(int port)
    {
        try
        {
            client.setLocalPort(port);
            client.setActive(true);
        }
        catch (CrmException2 e)
        {
            throw new WrappedException (e);
        }
    }

    /**
     * Returns the remote host name
     * @return host name
     */
    public String getSource()
    {
        return (client.getRemoteHost());
    }

    /**
     * Sets the host used to send packets
     * @param host the host name
     */
    public void setHost(String host)
    {
        try
        {
            // This sets the remote host, while getHost reads the local host.
            client.setRemoteHost(host);
        }
        catch (CrmException2 e)
        {
            throw new WrappedException (e);
        }

    }

    /**
     * Returns the remote port of the underlying client
     */
    public int getTimeout()
    {
        return (client.getRemotePort());
    }

    /**
     * Sets the remote port of the underlying client
     * @param timeoutMillis the value to set
     */
    public void setTimeout(int timeoutMillis)
    {
        try
        {
            client.setRemotePort(timeoutMillis);
        }
        catch (CrmException2 e)
        {
            throw new WrappedException (e);
        }
    }

    /**
     * Gets the option specified by the option name
     * @param optionName the option to retrieve
     * @return the option requested
     */
    public String getOption(String optionName)
    {
        try
        {
            // The option name is passed to client.config unchanged.
            return (client.config(optionName));
        }
        catch (CrmException2 e)
        {
            throw new WrappedException (e);
        }
    }

    /**
     * Flushes the underlying client
     */
    public void flush()
    {
        try
        {
            client.flush();
        }
        catch (CrmException2 e)
        {
            throw new WrappedException (e);
        }
    }

    /**
     * Sends a message of the specified text.
     * @param facility the facility to use
     * @param severity the severity of the message
     * @param messageText the message to send
     */
    public void sendPacket(int facility, int severity, String messageText)
    {
        try
        {
            client.sendMessage(facility,
                     severity,
                     messageText);
        }
        catch (CrmException2 e)
        {
            throw new WrappedException (e);
        }
    }

    /**
     * Closes the SyslogClient.
     */
    public void close()
    {
        try
        {
            // The null check lets close run even when the client was never assigned.
            if (client != null)
            {
                client.close();
            }
        }
        catch (CrmException2 e)
        {
            throw new WrappedException (e);
        }
    }

    /**
     * Passes an error on to the listener.
     *
     * @param errorCode the error code
     * @param errorDescription an error description
     */
    public void notifyError(int errorCode, String errorDescription)
    {
        // Without a listener, errors are discarded silently.
        if (listener != null)
        {
            listener.onError(errorCode, errorDescription);
        }
    }

    /**
     * Passes a received message on to the listener.
     */
    public void notifyMessage(int facility,
                               String severity,
                               int timestamp,
                               String formatedDate,
                               String versionNum,
                               String destHost,
                               String destPort,
                               boolean isBinary,
                               byte[] messageBody,
                               String sourceHost,
                               int messageLength)
    {
        // All eleven values are forwarded unchanged and in the same order.
        if (listener != null)
        {
            listener.onMessage(facility,
                               severity,
                               timestamp,
                               formatedDate,
                               versionNum,
                               destHost,
                               destPort,
                               isBinary,
                               messageBody,
                               sourceHost,
                               messageLength);
        }
    }

}
