/*
 * Callback interface with the same eight event signatures as DataSink, here with parameter names
 * for paths, handler types, configuration ids and error codes.
 */
package ValviTec;

public interface ProtocolListener {
  void onNamedEvent(String contextPath, int handlerType, String jndiPath);

  void onPairEvent(String expectedName, String value);

  void onIndexedEvent(int handlerType, String value, int handlerIndex);

  void onCodeText(int code, String errorMessage);

  void onCode(int code);

  void onData(int configurationId, long size, int routeCount, byte[] replacements, boolean definitions);

  void onEnd(int configurationId);

  void onError(int errorCode, String message);
}
