/*
 * Tree node for JSON output: a name, a string value, a type code from the TYPE_ constants and a
 * Vector of child elements. Every constructor goes through the four-argument form, which validates
 * name and type and requires a name when non-empty children are given. writeJson walks the tree
 * recursively into one shared StringBuilder: unnamed childless nodes print as bare values, nodes
 * named Row wrap their children without a key, and other named nodes become key/value pairs whose
 * brackets depend on type, value and whether the first child is named Row.
 */
package ValviTec;

import java.util.Vector;

public class JsonElement 
{
  /**
   * Various types of data our JSON Element can be
   */
  public static int TYPE_STRING    = 0;
  public static int TYPE_NUMBER    = 1;
  public static int TYPE_BOOLEAN   = 2;
  public static int TYPE_NULL      = 3;
  public static int TYPE_OBJECT    = 4;
  public static int TYPE_ARRAY     = 5;
  
  private String name;
  private String value;
  private int    type;
  /**
   * Never null after construction: a null argument is replaced by a new empty Vector.
   */
  private Vector children;
  
  public JsonElement() throws ConnectorException
  {
    this(null, null, TYPE_NULL, null);
  }
  
  public JsonElement(String name) throws ConnectorException
  {
    this(name, null, TYPE_NULL, null);
  }
  
  public JsonElement(String name, String value) throws ConnectorException
  {
    this(name, value, TYPE_NULL, null);
  }
  
  public JsonElement(String name, String value, int type) throws ConnectorException
  {
    this(name, value, type, null);
  }
  
  public JsonElement(String name, int type, Vector children) throws ConnectorException
  {
    this(name, null, type, children);
  }
  
  public JsonElement(String name, String value, int type, Vector children) 
    throws ConnectorException
  {
    // children is still null here, so setName only turns a null or empty name into an empty
    // string; the name requirement is checked against the children argument below.
    this.setName(name);
    
    this.setValue(value);
    
    this.setType(type);
    
    if(children == null)
    {
      this.children = new Vector();
    }
    else if(StringUtil.isNullOrEmpty(name) && children.size() > 0)
    {
      throw new ConnectorException("JsonElement Error", "You must specify an element name.");
    }
    else
    {
      this.children = children;
    }
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name) throws ConnectorException
  {
    // After construction children is never null, so renaming to null or empty always throws; the
    // empty-name path is reached only from the constructor.
    if( children != null && StringUtil.isNullOrEmpty(name) )
    {
      throw new ConnectorException("JsonElement Error", "You must specify an element name.");
    }
    else if( StringUtil.isNullOrEmpty(name) )
    {
      this.name = "";
    }
    else
    {
      this.name = name;
    }
  }
  
  public String getValue()
  {
    return value;
  }
  
  public String formatValue()
  {
    // Non-empty strings go through toJsonString; an empty value of string or null type becomes two
    // quote marks; every other case, null included, returns the raw value.
    if( (type == TYPE_STRING) && !StringUtil.isNullOrEmpty(value) )
    {
      return JsonPathContext.toJsonString(value);
    }
    else if( (type == TYPE_STRING || type == TYPE_NULL) && ("".equals(value)) )
    {
      return "\"\"";
    }
    
    return value;
  }
  
  public void setValue(String value)
  {
    this.value = value;
  }
  
  public int getType()
  {
    return type;
  }
  
  public void setType(int type) throws ConnectorException
  {
    // Accepts only 0 through 5, the range of the TYPE_ constants.
    if( (type < 0) || (type > 5) )
    {
      throw new ConnectorException("JsonElement Error", "Invalid JsonElement type.");
    }
    
    this.type = type;
  }
  
  public Vector getChildren()
  {
    return children;
  }
  
  public JsonElement getChild(int index)
  {
    return (JsonElement)this.children.get(index);
  }
  
  public void addChild(JsonElement jsonElement) throws ConnectorException
  {
    // Same rule as the constructor: a node with children must be named.
    if( StringUtil.isNullOrEmpty(name) )
    {
      throw new ConnectorException("JsonElement Error", "You must specify an element " +
                                                        "name when adding children.");
    }
    
    this.getChildren().add(jsonElement);
  }
  
  public void removeChild(int index) throws ConnectorException
  {
    this.getChildren().remove(index);
  }
  
  public void clearChildren() throws ConnectorException
  {
    this.getChildren().clear();
  }
  
  public void writeJson(String indent, StringBuilder sb, boolean prettyPrint)
  {
    // Fixed on entry; every bracket decision below depends on it.
    boolean hasChildren = this.getChildren().size() > 0;
    String nLine = (prettyPrint) ? "\r\n" : "";
    
    // This is the recursive component for returning the entire object in JSON format.
    if( sb.length() > 0 )
    {
      // With pretty printing every element but the first starts on a new line; nLine is empty
      // otherwise.
      sb.append(nLine);
    }
    
    // If no children and the element name is null/empty, then we found a value so output it.
    if( !hasChildren && StringUtil.isNullOrEmpty(this.getName()) )
    {
      sb.append(indent);
      
      if (this.getType() == TYPE_STRING)
      {
        sb.append("\"");
      }
      
      // String values take formatValue's output minus its first and last characters, since quotes
      // are written on both sides here; an empty string gives "" and a null value of any type
      // prints null.
      sb.append(this.getType() == TYPE_STRING && this.getValue() != null ? formatValue().substring(1, formatValue().length() - 1) : this.getValue());
      
      if (this.getType() == TYPE_STRING)
      {
        sb.append("\"");
      }
      
      return;
    }
    
    if( this.getName().equals("Row") ) // If the current name is Row...
    {
      if(hasChildren && this.getChild(0).getName().equals("Row")) // If there is a child Row
      {
        sb.append(indent).append("[");
      }
      else if(this.getType() == JsonElement.TYPE_OBJECT)
      {
        sb.append(indent).append("{"); 
      }
      else if(prettyPrint) // If we are pretty printing, then unindent the Row.
      {
        // Removes two spaces of indent and the two-character line break appended above, so a Row
        // that is neither array parent nor object adds no line or level of its own.
        indent = indent.substring(2);
        sb.setLength(sb.length()-2);
      }
      
    }
    else
    {
      // When nothing has been written yet, as for a root element, the key is left out and only the
      // opening bracket follows.
      if( sb.length() > 0 )
      {
        sb.append(indent).append("\"");
        // The name ~empty~ writes an empty key, "":.
        if(this.getName().equals("~empty~") )
        {
        }
        else
        {
          sb.append(this.getName());
        }
        sb.append("\":");
        
        if(prettyPrint)
        {
          sb.append(" ");
        }
      }
    
      // Now write the { or [, as necessary
      if( ( (this.getType() == JsonElement.TYPE_ARRAY) && 
          StringUtil.isNullOrEmpty(this.value) ) ||
          ((this.getType() != JsonElement.TYPE_OBJECT) && 
              hasChildren && this.getChild(0).getName().equals("Row"))) // Add [ if this or its first child is a Row 
      {
        // Array opening for an ARRAY element with no raw value, or for a non-object element whose
        // first child is named Row.
        sb.append("[");
      }
      else if( ( (this.getType() == JsonElement.TYPE_OBJECT) &&
          ( StringUtil.isNullOrEmpty(this.getValue()) ||
              this.getValue().indexOf('{') != 0 ) ) || 
              hasChildren ) // Add { if this is an object or it has children
      {
        // An object whose value is empty or does not begin with { gets its own brace, so a value
        // already holding {...} is not doubled; any other element with children also gets one.
        sb.append("{");
      }
    }

    if( !hasChildren ) // If no children, then I have a value!
    {
      if( this.value != null )
      {
        // The raw value goes out through formatValue, so non-empty strings take toJsonString's
        // form.
        sb.append(formatValue());
      }
      
      if( ( (this.getType() == JsonElement.TYPE_ARRAY) && 
          StringUtil.isNullOrEmpty(this.value) ) ) // Add ]
      {
        sb.append("]");
      }
      else if( (this.getType() == JsonElement.TYPE_OBJECT) &&
          ( StringUtil.isNullOrEmpty(this.getValue()) ||
              this.getValue().lastIndexOf('}') != this.getValue().length()-1 ) ) // Add }
      {
        // Skipped only when the value already ends with }; for example a value {"a":1} gets
        // neither an added { nor }.
        sb.append("}");
      }
    }
    else
    {
      for(int x = 0; x < this.getChildren().size(); x++)
      {
        if(x > 0)
        {
          sb.append(",");
        }
        
        if(!prettyPrint)
        {
          // Compact output uses no indent at all; pretty printing adds two spaces per level.
          this.getChild(x).writeJson("", sb, prettyPrint);
        }
        else
        {
          this.getChild(x).writeJson(indent + "  ", sb, prettyPrint);
        }
      }
    
      if( this.getName().equals("Row") ) // If the current name is Row...
      {
        if(hasChildren && this.getChild(0).getName().equals("Row")) // If there is a child Row
        {
          sb.append(nLine).append(indent).append("]");
        }
        else if(this.getType() == JsonElement.TYPE_OBJECT)
        {
          sb.append(nLine).append(indent).append("}"); 
        }
      }
      else
      {
        if( ( (this.getType() == JsonElement.TYPE_ARRAY) && 
            StringUtil.isNullOrEmpty(this.value) ) ||
            ((this.getType() != JsonElement.TYPE_OBJECT) && 
                hasChildren && this.getChild(0).getName().equals("Row"))) // Add Array close tag when children are Row
        {
          // These tests repeat the opening ones for an element with children, so every [ or {
          // written above gets its matching close.
          sb.append(nLine).append(indent).append("]");
        }
        else if( (this.getType() == JsonElement.TYPE_OBJECT) || 
            hasChildren ) // Add closing } to object or element with other children
        {
          sb.append(nLine).append(indent).append("}");
        }
      }
    }
  }
}
