/*
 * Static helpers with no shared state: escapeXml, isNullOrEmpty and the list split hand off to
 * StringUtil, and matches builds a regular expression from a wildcard mask.
 */
package ValviTec;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Vector;

/**
 * Helpers for markup and names: HTML/XML escaping, path joining, wildcard matching and splitting
 * of comma-separated lists.
 */
public class HtmlUtil
{
   /** Escapes &amp;, &lt;, &gt;, double and single quotes. A null value stays null. */
   public static String escapeXml(String s) {
      return s == null ? null : StringUtil.escapeXml(s);
   }

   public static boolean isNullOrEmpty(String s) {
      return StringUtil.isNullOrEmpty(s);
   }

   public static String combine(String directory, String name) {
      return new File(directory, name).getPath();
   }

   /** Whether the name matches the mask, where * is any text and ? one character, ignoring case. */
   public static boolean matches(String name, String mask) {
      // An empty or null mask matches every name, even a null one.
      if (mask == null || mask.length() == 0) {
         return true;
      }
      StringBuilder regex = new StringBuilder();
      // Mask and name are both lower-cased, which makes the match ignore case, and every other
      // character is quoted, so a dot or bracket in the mask is literal. Example: mask "*.TXT"
      // becomes ".*" followed by a quoted "." and letters, and it matches "Report.txt".
      for (char c : mask.toLowerCase().toCharArray()) {
         if (c == '*') regex.append(".*");
         else if (c == '?') regex.append('.');
         else regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
      }
      return name != null && name.toLowerCase().matches(regex.toString());
   }

   /** The trimmed, non-empty items of a list split on the delimiter (a comma when null). */
   public static Vector split(String source, String delimiter) {
      Vector items = new Vector();
      if (source == null) {
         return items;
      }
      // Whatever StringUtil.split returns is copied into the Vector entry by entry.
      String[] parts = StringUtil.split(source, delimiter == null ? "," : delimiter);
      for (int i = 0; i < parts.length; i++) {
         items.add(parts[i]);
      }
      return items;
   }

   /** A name as a key: lower case, with spaces and characters other than letters, digits and _ as _. */
   public static String normalizeName(String name) {
      // Lower-casing comes first so that capitals survive the replacement: "My File-1" becomes
      // "my_file_1". A null name throws NullPointerException.
      return name.toLowerCase().replaceAll("[^a-z0-9_]", "_");
   }

   public static String getStackTrace(Exception e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      return sw.toString();
   }
}
