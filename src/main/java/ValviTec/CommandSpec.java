/*
 * Holds the raw text a client sent and splits dotted, optionally bracketed or quoted object names
 * into a NameTriple.
 */
package ValviTec;

/**
 * The command a client sent: a procedure name or the text of a batch.
 */
class CommandSpec
{
  private final String text;

  CommandSpec(String text)
  {
    this.text = text;
  }

  String getText()
  {
    return text;
  }

  /**
   * Splits "[catalog].[schema].[name]" (brackets and quotes optional, parts may be empty) into
   * its parts, the last being the name.
   */
  static NameTriple parseName(String text)
  {
    java.util.List<String> parts = new java.util.ArrayList<String>();
    StringBuilder part = new StringBuilder();
    // close holds the character that ends the current quoted part (']' or '"'), or 0 outside
    // quotes; a dot inside quotes stays part of the name.
    char close = 0;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (close != 0)
      {
        if (c == close)
          close = 0;
        else
          part.append(c);
      }
      else if (c == '[' || c == '"')
        close = c == '[' ? ']' : '"';
      else if (c == '.')
      {
        parts.add(part.toString().trim());
        part.setLength(0);
      }
      else
        part.append(c);
    }
    // Text that ends inside brackets or quotes is rejected.
    if (close != 0)
      throw new IllegalArgumentException("Unclosed name: " + text);
    parts.add(part.toString().trim());
    if (parts.size() > 3)
      throw new IllegalArgumentException("Too many parts in name: " + text);
    NameTriple name = new NameTriple();
    // Parts are taken from the right. For "db..proc" the parts are db, an empty part and proc, so
    // tertiary is proc, secondary null and primary db. An empty last part stays an empty string,
    // not null.
    name.tertiary = parts.get(parts.size() - 1);
    if (parts.size() > 1)
      name.secondary = emptyToNull(parts.get(parts.size() - 2));
    if (parts.size() > 2)
      name.primary = emptyToNull(parts.get(0));
    return name;
  }

  private static String emptyToNull(String s)
  {
    return s.length() == 0 ? null : s;
  }
}
