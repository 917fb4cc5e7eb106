/*
 * Declares a set of write operations for strings, indexed and named values, lengths, attributes,
 * elements, separators and binary data, with the write behaviour left to implementing classes.
 */
package ValviTec;

public interface TextSink {
   public void writeStringAt(int index, String value);

   public void writeNamedInt(String name, int index, String value);

   public void writeIndexedString(int index, String value);

   public void writeLength(int length);

   public void writeTaggedString(int tag, String value);

   public void writeAttribute(String attrName, String attrValue);

   public void writeBooleanArray(String attrName, boolean[] attrValue);

   public void writeElement(String name, String nameSpace, String value, String attrName, String attrVal, boolean attrSep);

   public void writeSeparator(int ch);

   public void writeNamedIndexed(String name, int index, String value);

   public void writeBinary(int param, long length, int mimeTypeHint, byte[] data);
}
