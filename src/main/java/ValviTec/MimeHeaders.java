/*
 * Parses and writes MIME-style header blocks held as a Vector of NamedValue. parse splits the
 * source on CRLF, joins folded continuation lines, and cuts each logical line at its first colon
 * outside double quotes. format writes the fields back in a form that parse reads again.
 * containsHeader, findHeader and getHeaderValue scan for the first field whose name matches.
 */
package ValviTec;

import java.util.Vector;

class MimeHeaders {
   private String text = "";
   private Vector headers = new Vector();

   private static boolean isWhitespace(char c) {
      return c == ' ' || c == '\t';
   }

   /**
    * fields is cleared first, so a null or empty source leaves it empty.
    */
   public static void parse(Vector fields, String source) {
      fields.clear();
      if (source != null && source.length() != 0) {
         int pos = 0;

         while(pos < source.length()) {
            String line = "";

            // Join folded continuation lines into one logical header line.
            while(pos < source.length()) {
               int lineEnd = source.indexOf("\r\n", pos);
               if (lineEnd == -1) {
                  int start = pos;
                  pos = source.length();
                  line = line + source.substring(start);
                  break;
               }

               line = line + source.substring(pos, lineEnd);
               pos = lineEnd + 2;
               if (pos == source.length() || !isWhitespace(source.charAt(pos))) {
                  break;
               }

               line = line + "\r\n";
            }

            // For example, "A: x\r\n y\r\nB: z" gives the logical lines "A: x\r\n y" and "B: z".
            // The folding CRLF is kept inside the first value.
            if (line.length() != 0) {
               int colon = 0;

               boolean quoted;
               char ch;
               // Each double quote toggles quoted, so a colon inside quotes does not split. For
               // 'X"a:b": c', the name is X"a:b" and the value is c. A line with no unquoted colon
               // is dropped.
               for(quoted = false; colon < line.length(); ++colon) {
                  ch = line.charAt(colon);
                  if (ch == '"') {
                     quoted = !quoted;
                  }

                  if (ch == ':' && !quoted) {
                     break;
                  }
               }

               if (colon < line.length()) {
                  String name = line.substring(0, colon++).trim();

                  while(colon < line.length() && isWhitespace(line.charAt(colon))) {
                     ++colon;
                  }

                  String value = line.substring(colon).trim();
                  // A line that begins with a colon has an empty name, and its value is appended
                  // to the previously parsed field.
                  if (name.length() == 0) {
                     ((NamedValue)fields.lastElement()).appendValue(value);
                  } else {
                     fields.addElement(new NamedValue(name, value));
                  }
               }
            }
         }

      }
   }

   /**
    * Each field is written as "Name: value" plus CRLF. A nameless field is written as " value"
    * plus CRLF, and its leading space makes parse fold it into the line before.
    */
   public static String format(Vector fields) {
      String result = "";

      for(int i = 0; i < fields.size(); ++i) {
         NamedValue field = (NamedValue)fields.elementAt(i);
         if (field.getName().length() > 0) {
            result = result + field.getName() + ":";
         }

         result = result + " " + field.getValue() + "\r\n";
      }

      return result;
   }

   public static boolean containsHeader(Vector fields, String name) {
      for(int i = 0; i < fields.size(); ++i) {
         if (((NamedValue)fields.elementAt(i)).nameMatches(name)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Unlike containsHeader, this tolerates a null vector and returns null for it.
    */
   public static NamedValue findHeader(Vector fields, String name) {
      if (fields == null) {
         return null;
      } else {
         for(int i = 0; i < fields.size(); ++i) {
            NamedValue field = (NamedValue)fields.elementAt(i);
            if (field.nameMatches(name)) {
               return field;
            }
         }

         return null;
      }
   }

   /**
    * A missing header yields "" rather than null.
    */
   public static String getHeaderValue(Vector fields, String name) {
      NamedValue field = findHeader(fields, name);
      return field != null ? field.getValue() : "";
   }

   /**
    * Removes each CRLF that is followed by a space or tab and keeps that whitespace, while a CRLF
    * before any other character is kept. For example, "a\r\n b" becomes "a b", "a\r\nb" stays as
    * it is, and a trailing CRLF is dropped.
    */
   public static String unfold(String value) {
      String result = "";

      int pos = 0;
      while(pos < value.length()) {
         int lineEnd = value.indexOf("\r\n", pos);
         if (lineEnd < 0) {
            result = result + value.substring(pos);
            pos = value.length();
         } else {
            result = result + value.substring(pos, lineEnd);
            pos = lineEnd + 2;
            if (pos < value.length() && !isWhitespace(value.charAt(pos))) {
               result = result + "\r\n";
            }
         }
      }

      return result;
   }
}
