package ValviTec;

/**
 * The <CODE>NameValueListener</CODE> interface lets classes add name-value
 * pairs to a collection of name-value pairs.
 */
interface NameValueListener
{
  /**
   * Adds an entry with the specified name and value.
   *
   * @param name
   *            String
   * @param value
   *            String
   */
  void addEntry(String name, String value);

  /**
   * Sets the value for the given name, replacing any existing value.
   *
   * @param name
   *          String
   * @param value
   *          String
   */
  void addOrReplaceEntry(String name, String value);
}
