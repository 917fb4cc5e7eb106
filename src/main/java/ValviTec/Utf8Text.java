/*
 * A named value with a description, whose text is held as UTF-8 bytes in a ByteArrayBuilder.
 * getText decodes the whole buffer. getLength and getBytes count bytes, not characters, so the
 * text "é" has length 2.
 */
package ValviTec;

public class Utf8Text extends ValueBase {
   private String name;
   private ByteArrayBuilder buffer = new ByteArrayBuilder();
   private String description;

   public Utf8Text() {
      this("", "", "");
   }

   public Utf8Text(String name, String text) {
      this(name, text, "");
   }

   public Utf8Text(String name, String text, String description) {
      this.name = name;
      this.buffer.setCharset("UTF8");
      this.buffer.setText(text);
      this.description = description;
   }

   public String getName() {
      return this.name;
   }

   public String getText() {
      return this.buffer.decode();
   }

   /**
    * The offset and length are turned into an end index for subArray. For example, getBytes(2, 3)
    * returns bytes 2 through 4.
    */
   public byte[] getBytes(int offset, int length) {
      return this.buffer.subArray(offset, offset + length);
   }

   public int getLength() {
      return this.buffer.size();
   }

   public String getDescription() {
      return this.description;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setText(String text) {
      this.buffer.setText(text);
   }

   public void setDescription(String description) {
      this.description = description;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
