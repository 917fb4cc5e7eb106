/*
 * Extends NameValueEntry with key and value accessors plus an optional byte array. getKey, setKey,
 * getValue and setValue only forward to the inherited name and content, so both naming schemes
 * read and write the same state. setData stores the result of ByteUtil.copy, whereas getData
 * returns the stored array itself, so changes a caller makes to that array change this holder.
 */
package ValviTec;

/**
 * The <B>NamedValueHolder</B> class associates a key name with a value, a
 * value type and optional binary data.
 */
public class NamedValueHolder extends NameValueEntry
{
  /**
   * Stays null until setData is called, because no constructor assigns it.
   */
  protected byte[] data;

  /**
   * Creates a default instance of the NamedValueHolder class.
   */
  public NamedValueHolder()
  {
    // Name, value and type all start as empty strings, not null.
    this("", "", "");
  }

  /**
   * Creates an instance of the NamedValueHolder class with a specified key
   * name.
   *
   * @param keyName
   *            String the name of the key
   */
  public NamedValueHolder(String keyName)
  {
    this(keyName, "", "");
  }

  /**
   * Creates an instance of the NamedValueHolder class.
   *
   * @param keyName
   *            String the name of the key
   * @param keyValue
   *            String the value
   * @param keyType
   *            String the value type
   */
  public NamedValueHolder(String keyName, String keyValue, String keyType)
  {
    super(keyName, keyValue, keyType);
  }

  /**
   * Returns the name of the value.
   *
   * @return a String containing the name of the value.
   */
  public String getKey()
  {
    return this.getName();
  }

  /**
   * Replaces the name of the value with the specified name.
   *
   * @param name
   *            a String containing the new name.
   */
  public void setKey(String name)
  {
    this.setName(name);
  }

  /**
   * Returns the string value of this object.
   *
   * @return a string containing the string value.
   */
  public String getValue()
  {
    return this.getContent();
  }

  /**
   * Replaces the value of this object with the specified parameter value.
   *
   * @param value
   *            a string containing the new value.
   */
  public void setValue(String value)
  {
    this.setContent(value);
  }

  /**
   * Returns the byte array value of this object.
   *
   * @return a byte array containing the value.
   */
  public byte[] getData()
  {
    return data;
  }

  /**
   * Replaces the binary value of this object with a copy of the given bytes.
   *
   * @param binVal
   *            a byte[] value to assign to this instance.
   */
  public void setData(byte[] binVal)
  {
    this.data = ByteUtil.copy(binVal);
  }

  /**
   * Returns a copy of this object.
   *
   * @return a copy of this object
   * @throws CloneNotSupportedException
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // No extra work is done here beyond super.clone, so whatever that call does with the data
    // array is what the clone gets.
    return super.clone();
  }
}
