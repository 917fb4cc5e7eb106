/*
 * Holds one trace file name together with the connection pattern it applies to and a table of its
 * properties, and turns "name=value;..." text into such a table.
 */
package ValviTec;

import java.util.Hashtable;

/**
 * A trace file of a wire-protocol server, with the connections it is for (a pattern) and its
 * properties.
 */
class TraceEntry
{
  private final String pattern;
  private final String fileName;
  private final Hashtable<String, String> properties;

  TraceEntry(String pattern, String fileName, Hashtable<String, String> properties)
  {
    this.pattern = pattern;
    this.fileName = fileName;
    this.properties = properties;
  }

  /** Reads "name=value;..." text into a table of lower-cased names. */
  static Hashtable<String, String> parseProperties(String text)
  {
    Hashtable<String, String> table = new Hashtable<String, String>();
    PropertyParser parser = new PropertyParser(text);
    // A name with no value is stored as "" because a Hashtable cannot hold null values, a repeated
    // name keeps its last value, and lower-casing makes "Level" and "level" the same key.
    for (PropertyEntry entry = parser.next(); entry != null; entry = parser.next())
      table.put(entry.name.toLowerCase(), entry.value == null ? "" : entry.value);
    return table;
  }

  String getFileName()
  {
    return fileName;
  }
}
