/*
 * Names three schema object kinds, with lookups that return all of them as an array or one of them
 * by its exact name.
 */
package ValviTec;

/**
 * Enumeration of possible schema objects to retrieve.
 *
 */
enum SchemaObjectType {
  /**
   * Get stored procedures.
   */
  ST_STORED_PROCEDURE,
  /**
   * Get tables.
   */
  ST_TABLE,
  /**
   * Get views.
   */
  ST_VIEW;

  /**
   * Gets a clone of all the enumeration elements.
   *
   * @return a clone of all the enumeration elements
   */
  public static final SchemaObjectType[] getValues() {
    // Returns a separate array on each call, so callers can change it without affecting later
    // calls.
    return values().clone();
  }

  /**
   * Returns the enumeration element corresponding to a specified String of its name.
   * Invocation of this method is equivalent to invocation of <tt><b>SchemaObjectType</b>.valueOf</tt>
   * method with <tt>name</tt> as its parameter.
   *
   * @param name a String representing the enumeration element to retrieve
   * @return the enumeration element corresponding to <tt>name</tt>
   */
  public static SchemaObjectType fromName(String name) {
    // Takes the exact, case-sensitive constant name such as "ST_TABLE"; other names throw
    // IllegalArgumentException and null throws NullPointerException.
    return Enum.valueOf(SchemaObjectType.class, name);
  }
}
