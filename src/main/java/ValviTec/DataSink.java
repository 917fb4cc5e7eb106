/*
 * Receiver for a stream of events: named, paired and indexed values, codes, data chunks with
 * offsets, end notices and errors.
 */
package ValviTec;

public interface DataSink {
  void onNamedEvent(String name, int id, String value);

  void onPairEvent(String name, String value);

  void onIndexedEvent(int id, String name, int index);

  void onCodeText(int id, String value);

  void onCode(int id);

  void onData(int id, long offset, int len, byte[] data, boolean last);

  void onEnd(int id);

  void onError(int id, String message);
}
