/*
 * Ordered list of strings whose getValue returns an empty string, never null, for an out-of-range
 * index or a null entry; add always returns 0.
 */
package ValviTec;

import java.util.Vector;

public class StringList {

  private Vector values = new Vector();

  public StringList() {
  }

  public String getValue(int index) {
    if (index < 0 || index >= values.size()) {
      return "";
    }
    if (values.elementAt(index) == null) { 
      return "";
    } else {
      return values.elementAt(index).toString();
    }
  }

  public int add(String s) {
    values.addElement(s);
    return 0;
  }

  public int size() {
    return values.size();
  }

  public void clear() {
    values.setSize(0);
  }
}
