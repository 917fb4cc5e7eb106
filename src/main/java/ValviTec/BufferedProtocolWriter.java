/*
 * Declares the write calls a buffered protocol stream offers: tagged attributes, typed strings and
 * string fields, plain ints, int fields and typed longs with an extra int.
 */
package ValviTec;

/*
 * Interface to a BufferedProtocolWriter stream
 */
public interface BufferedProtocolWriter
{
  void writeAttribute(String tag, int typeID, String value);
  void writeString(int typeID, String value);
  void writeStringField(int fieldID, String value);
  void writeInt(int value);
  void writeLong(int typeID, long value, int extra);
  void writeIntField(int fieldid);

}
