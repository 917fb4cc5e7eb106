/*
 * Builds an rsb:null tag from its source element's attributes, matched case-insensitively: attr
 * and item are parsed as expressions, action is kept as text, and any other attribute raises
 * FormatException. At least one of attr or item is required, and a repeated attribute keeps its
 * last value.
 */
package ValviTec;

import java.util.Enumeration;

class RsbNullTag extends ScriptTag
{
  public RsbNullTag(SourceLocation l)
    throws FormatException
  {
    location = l;
    
    defaultValue = null;
    
    int count = 0;
    for (Enumeration e = location.attributes.elements(); e.hasMoreElements();) {
      XmlAttribute attr = (XmlAttribute)e.nextElement();
      String key = attr.getName();
      String val = attr.getValue();
      
      if (key.equalsIgnoreCase("attr")) {
        attribute = new Expression(val, location);
      } else if (key.equalsIgnoreCase("action")) {
        action = val;
      } else if (key.equalsIgnoreCase("item")) {
        item = new Expression(val, location);
      }
      else {
        throw new FormatException("rsb:null", "Unknown attribute " + key + '.', location);
      }
      
      count++;
    }
    
    nullLiteral = "null";
    
    if ((attribute == null) && (item == null)) {
      throw new FormatException("rsb:null", "Attribute 'attr' must be specified for rsb:null.", location);
    }
  }
}
