/*
 * Holds a script item as a record whose names each carry one or more indexed values, plus a
 * separate value of the item itself. FormatContext stores items under lower-case names, while the
 * name kept here is only trimmed. The Vector and HashMap methods present those values in
 * collection form for callers.
 */
package ValviTec;

import java.util.Arrays;
import java.util.Vector;

/**
 * A named item of a running script (_input, _connection, global, a call's output row, ...): its
 * attributes as a record of named values, and the item's own value.
 */
class FormatItem extends AttributeMetadata {
  private final String name;
  private String value = "";

  FormatItem(String name) {
    this.name = name;
  }

  public String getName() { return name; }

  public void setValue(String value) { this.value = value; }

  /** The namespace the item declares for a prefix (its xmlns:prefix attribute), or null. */
  public String getNamespace(String prefix) {
    return get("xmlns:" + prefix);
  }

  /** Names of the attributes matching a pattern where '*' stands for any text. */
  public Vector getNames(String pattern) {
    return new Vector(Arrays.asList(findNames(pattern)));
  }

  /** All values of the name; with create, an absent name is added with no values, else it gives null. */
  public Vector getValues(String name, boolean create) {
    // Without create, a missing name gives null rather than an empty Vector.
    if (!create && count(name) == 0) return null;
    Vector values = new Vector();
    // With create, an absent name first gets an empty value at index 0, and the loop then reads
    // back what is stored.
    if (create && count(name) == 0) setIndexedValue(name, "", 0);
    for (int i = 0; i < count(name); i++) values.addElement(getAt(name, i));
    return values;
  }

  /** Every attribute with all its values, by name. */
  public java.util.HashMap getAttributes() {
    java.util.HashMap attributes = new java.util.HashMap();
    for (String name : getNames()) attributes.put(name, getValues(name, false));
    return attributes;
  }

  /** Adds the values of each attribute in the map (name to Vector of values) after any it holds. */
  public void addAttributes(java.util.HashMap attributes) {
    for (Object name : attributes.keySet()) {
      // addEntry puts each value after any already held under the name. The map's values must be
      // Vectors of Strings, or the casts throw ClassCastException.
      for (Object value : (Vector) attributes.get(name)) addEntry((String) name, (String) value);
    }
  }
}
