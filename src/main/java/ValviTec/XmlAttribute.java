/*
 * Immutable name and value pair for one element attribute, kept as written.
 */
package ValviTec;

/**
 * One attribute of a script element, as written: its name (with any prefix) and its value.
 */
class XmlAttribute {
  private final String name;
  private final String value;

  XmlAttribute(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() { return name; }

  public String getValue() { return value; }
}
