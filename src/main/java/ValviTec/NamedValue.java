/*
 * Holds one name/value pair, both starting empty.
 */
package ValviTec;

public class NamedValue extends ItemBase
{
   private String name= "";
   
   private String value= "";
   
   
   public NamedValue()
   {
      this("", "");
   }
   
   public NamedValue(String name, String value)
   {
      this.name= name;
      this.value= value;
   }
   
   public void setName(String name)
   {
      this.name= name;
   }
   public String getName()
   {
      return this.name;
   }
   
   public void setValue(String value)
   {
      this.value= value;
   }   
   public String getValue()
   {
      return this.value;
   }
   
   public void appendValue(String value)
   {
      // Space-joins appended text: value a then b gives a b, while an empty value takes no leading
      // space.
      if( this.value.length() > 0 )  
      {
         this.value+= " ";
      }
      this.value+= value;
   }
   
   
   public boolean nameMatches(String name)
   {
      // The comparison is case-insensitive, and the argument must not be null.
      return name.equalsIgnoreCase(this.name);
   }
}
