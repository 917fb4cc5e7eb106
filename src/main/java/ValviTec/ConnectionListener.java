/*
 * Callback interface for one TCP client connection: plain events arrive through notifyEvent, and
 * transfer progress arrives through notifyProgress with percent and byte counts.
 */
package ValviTec;

/**
 * Receives the events of a TCP client connection: the SocketClient reports to it, and
 * SocketConnectionWrapper relays them to the application's listener.
 */
public interface ConnectionListener {
  void notifyEvent(int eventId, String message);

  void notifyProgress(int eventId, String strReceipt, String strItem, int nPercentsDone, int nBytesProcessed, int nBytesTotal, String strDescription, boolean canAbort);
}
