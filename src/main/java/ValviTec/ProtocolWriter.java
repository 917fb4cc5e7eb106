/*
 * Declares the same write calls as BufferedProtocolWriter, as a separate interface for protocol
 * writer streams.
 */
package ValviTec;

/*
 *  Interface to a protocol writer stream
 */
public interface ProtocolWriter
 {
  void writeAttribute(String tag, int typeID, String value);
  void writeInt(int value);
  void writeString(int typeID, String value);
  void writeStringField(int fieldID, String value);
  void writeIntField(int fieldid);
  void writeLong(int typeID, long value, int extra);
}
