/*
 * Presents a ConnectionEngine as a ConnectionHandle, forwarding length, session, stream opening,
 * value reads and sends to it, and keeps an optional DataChannel separate from the engine.
 */
package ValviTec;

class ConnectionAdapter implements ConnectionHandle {
    private ConnectionEngine adapter;
    private DataChannel channel;
    
    public ConnectionAdapter(final ConnectionEngine inner) {
        this.adapter = inner;
    }
    
    public long getLength() {
        return this.adapter.getStatus().length;
    }
    
    public SessionInfo getSession() {
        return this.adapter.getStatus().session;
    }
    
    /**
     * Passes false to the engine's send and drops its result, whereas trySendPacket passes true
     * and returns it.
     */
    public void sendPacket(final short channel, final byte[] b, final int ptr) {
        this.adapter.send(channel, b, ptr, false);
    }
    
    @Override
    public ConnectionInfo openStream(final String protocolName) throws Exception {
        return this.adapter.openStream(protocolName);
    }
    
    public String readValue(final CommandSpec spec, final boolean extended) throws CodedException {
        return this.adapter.readValue(spec, extended);
    }
    
    public boolean trySendPacket(final short channel, final byte[] b, final int ptr) {
        return this.adapter.send(channel, b, ptr, true);
    }
    
    public void setChannel(final DataChannel channel) {
        this.channel = channel;
    }
    
    public DataChannel getChannel() {
        return this.channel;
    }
    
    /**
     * RequestDispatcher writes its own reply only when this is false.
     */
    public boolean hasChannel() {
        return this.channel != null;
    }
}
