/*
 * Listener contract for a wire-protocol server, told of connects, disconnects, data moved in
 * either direction, errors, log entries, variable changes and client certificate checks, mostly
 * keyed by the peer address.
 */
package ValviTec;

/**
 * Listener told of the events of a wire-protocol server and its client connections.
 */
interface ConnectionTracker
{
  void fireConnected(String addr, int code, String message);

  /**
   * The accepted array lets the listener write its decision back to the caller.
   */
  void fireConnectionRequest(String addr, int code, boolean[] accepted);

  void fireDisconnected(String addr, int code, String message);

  void fireError(String addr, int code, String message);

  void fireReceived(String addr, byte[] data);

  void fireSent(String addr, byte[] data);

  void fireLogs(int level, String addr, int code, String message, Object data, Object extra);

  void fireVariableChanged(String connId, String variable, String value);

  /**
   * As with accepted, the authenticated array carries the listener's verdict back to the caller.
   */
  void fireSSLClientAuthentication(String connId, byte[] requirements, String keyAlgorithm,
      String signatureAlgorithm, String subject, boolean[] authenticated);
}
