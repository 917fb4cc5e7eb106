package ValviTec;

import java.util.Arrays;
import java.util.Vector;

/** Formats the item.* context attributes as a HTML table. */
class AttributeTableFormatter implements ValueFormatter {
  
  public String format(AttributeMetadata contextInfo, String[] params) throws ConnectorException
  {    
    String rv = "<table>";
    FormatItem item = ((DataRow)contextInfo).getItem();
    // Rows are sorted by attribute name. A name with more than one value gets a nested one-column
    // table of HTML-encoded values. Otherwise the context's value for the name is used, encoded.
    Vector names = item.getNames("*");  
    String []array = new String[names.size()];
    int i;
    
    for (i = 0; i < names.size(); i++)
      array[i] = (String) names.elementAt(i);
    Arrays.sort(array);
    for (i = 0; i < array.length; i++)
    {
      String cell = "";
      Vector values = item.getValues(array[i], false);
      if (values != null && values.size() > 1)
      {// def column
        cell += "<table>";
        for (int j = 0; j < values.size(); j++)
        {
          cell = cell + "<tr><td>" 
            + HtmlUtil.escapeXml((String)values.elementAt(j)) + "</td></tr>";
        }
        cell += "</table>";
      }
      else
        cell = HtmlUtil.escapeXml(contextInfo.get(array[i]));
        
      rv = rv + "<tr><td>" + array[i] + "</td><td>" + cell + "</td></tr>";
    }
    rv = rv + "</table>";
    return rv;
  }

  public String describe() {
    return "<rsb:info title='[item.*]' "+
        "descr='Formats the attributes of an item as a HTML table.'/>";
  }
}
