/*
 * Callback interface through which the client connections it owns report errors, closure, data,
 * warnings, info, records and messages, each call naming the connection it concerns.
 */
package ValviTec;

/**
 * Receives the events of the client connections it owns, each tagged with the connection's id.
 */
interface ConnectionOwner
{
  /**
   * These five calls take the connection id as Object, while fireRecord and fireMessage take it as
   * a String.
   */
  void fireError(Object connectionId, int code, String message);

  void fireClosed(Object connectionId);

  void fireData(Object connectionId, byte[] data, boolean readCompleted);

  void fireWarning(Object connectionId, int code, String message);

  void fireInfo(Object connectionId, int code, String message);

  void fireRecord(String connectionId, byte[] recordBytes, String key, String keyType, String valueType, boolean[] valueNulls);

  void fireMessage(String connectionId, String message);
}
