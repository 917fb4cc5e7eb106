/*
 * Holds a single String value, with "" as the default when no value is given. clone returns
 * whatever super.clone() produces.
 */
package ValviTec;

public class StringValue extends ValueBase {

   private String value;

   public StringValue(String value) {
      this.value = value;
   }

   public StringValue() {
      this.value = "";
   }

   public String getValue() {
      return this.value;
   }

   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
