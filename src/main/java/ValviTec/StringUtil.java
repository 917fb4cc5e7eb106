/*
 * Static helpers that take or return strings, with no shared state besides the line separator read
 * at class load. Most of them treat null gently and give "", null or a default. The bare parsers
 * toInt(String), decodeBase64 and toBytes throw on bad or null input, and the variants that take a
 * default catch that. Two helpers copy values between AttributeMetadata objects and one reads a
 * connection string into one. The file helpers always write UTF-8.
 */
package ValviTec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * String helpers shared by the connector code: empty checks, {0}-style formatting, splitting,
 * XML escaping, number parsing, exception messages, connection strings and small file writes.
 */
public class StringUtil
{
   public static final String NEWLINE = System.getProperty("line.separator");

   public static boolean isNullOrEmpty(String s) {
      return s == null || s.length() == 0;
   }

   /**
    * SQL names match ignoring case and the [] or "" quoting around them; null matches nothing.
    */
   public static boolean namesMatch(String a, String b) {
      return a != null && b != null && unquoteName(a).equalsIgnoreCase(unquoteName(b));
   }

   /**
    * Strips a single pair of matching brackets or double quotes, so "[Name]" gives "Name". A mixed
    * pair or a one-character name stays as it is.
    */
   private static String unquoteName(String name) {
      if (name.length() > 1 && ((name.startsWith("[") && name.endsWith("]")) || (name.startsWith("\"") && name.endsWith("\"")))) {
         return name.substring(1, name.length() - 1);
      }
      return name;
   }

   /**
    * Every character other than a letter, digit or "_" becomes "_", e.g. "a.b c" gives "a_b_c".
    */
   public static String sanitizeName(String name) {
      // Only ASCII letters and digits survive, and each other character becomes its own "_". So
      // "é" gives "_" and "a  b" gives "a__b".
      return name.replaceAll("[^A-Za-z0-9_]", "_");
   }

   public static String valueOrDefault(String value, String defaultValue) {
      // Only null and "" take the default; a blank " " is returned as it is.
      return isNullOrEmpty(value) ? defaultValue : value;
   }

   /**
    * Copies every value of source into dest; a name dest already holds is kept unless overwrite.
    */
   public static void applyParameters(AttributeMetadata source, AttributeMetadata dest, boolean overwrite) {
      // The identity check avoids copying an object onto itself. Values are written at indexes 0
      // to source's count minus one, so any higher-indexed values dest already held under that
      // name stay.
      if (source == null || source == dest) {
         return;
      }
      for (String name : source.getNames()) {
         if (overwrite || dest.count(name) == 0) {
            for (int i = 0; i < source.count(name); i++) {
               dest.setIndexedValue(name, source.getAt(name, i), i);
            }
         }
      }
   }

   /**
    * A display name as a column name: letters, digits and "_" kept, everything else dropped, e.g.
    * "Account Name" gives "AccountName"; null gives "".
    */
   public static String toIdentifier(String text) {
      // Unlike sanitizeName, letters and digits of any script are kept and other characters are
      // dropped, not replaced: "Straße 1" gives "Straße1".
      return text == null ? "" : text.replaceAll("[^\\p{L}\\p{N}_]", "");
   }

   /** A column name reduced to letters, digits and "_" (UseSimpleNames). */
   public static String toSimpleName(String name) {
      return toIdentifier(name);
   }

   /** A column name as an output attribute name: blanks around it dropped, inner blanks as "_". */
   public static String normalizeName(String name) {
      // Only the space character is swapped and a tab inside stays: " a b " gives "a_b".
      return name == null ? "" : name.trim().replace(' ', '_');
   }

   /** A column name as shown, without surrounding blanks. */
   public static String toDisplayName(String name) {
      return name == null ? "" : name.trim();
   }

   /**
    * Reads the backslash escapes of JSON string text (\\" \\n \\uXXXX ...); null stays null.
    */
   public static String toStringValue(String text) {
      // Text with no backslash comes back as the same object. A backslash at the very end is kept
      // as it is. A backslash-u escape needs four more characters, or the u is taken alone, and
      // those four must be hex or parseInt throws. Any other escaped character stands for itself,
      // so \" gives " and \q gives q.
      if (text == null || text.indexOf('\\') < 0) {
         return text;
      }
      StringBuilder out = new StringBuilder();
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c != '\\' || i + 1 >= text.length()) {
            out.append(c);
            continue;
         }
         char e = text.charAt(++i);
         if (e == 'u' && i + 4 < text.length()) {
            out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
            i += 4;
         } else {
            out.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
         }
      }
      return out.toString();
   }

   private static final String[] DATE_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
      "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
      "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy" };

   /**
    * Reads a date-time in inputFormat (any of the usual ISO and US forms when empty, local time
    * unless it carries an offset) and writes it with outputPattern, where a .NET-style "zzz"
    * stands for the offset ("+02:00"). Text that does not parse comes back unchanged.
    */
   public static String formatDateTime(String value, String inputFormat, String outputPattern) {
      String[] patterns = isNullOrEmpty(inputFormat) ? DATE_PATTERNS : new String[] { inputFormat };
      for (String pattern : patterns) {
         // A fresh SimpleDateFormat is made for each attempt because that class keeps parse state
         // and is not thread-safe, so no instance is shared between calls.
         java.text.SimpleDateFormat in = new java.text.SimpleDateFormat(pattern);
         in.setLenient(false);
         java.text.ParsePosition position = new java.text.ParsePosition(0);
         // Non-lenient parsing rejects values such as month 13, and the index check rejects text
         // left over after the pattern. A null value never parses, so it comes back as null.
         java.util.Date date = value == null ? null : in.parse(value.trim(), position);
         if (date != null && position.getIndex() == value.trim().length()) {
            // The output uses the JVM's default time zone, and XXX prints "Z" rather than "+00:00"
            // for a zero offset.
            return new java.text.SimpleDateFormat(outputPattern.replace("zzz", "XXX")).format(date);
         }
      }
      return value;
   }

   public static boolean isBlank(String s) { return s == null || s.trim().length() == 0; }

   /**
    * Character.isDigit also accepts digits of other scripts, while a sign or a decimal point
    * fails, so "-1" and "1.5" give false. A true result can still overflow toInt.
    */
   public static boolean isNumeric(String s) {
      if (isNullOrEmpty(s)) {
         return false;
      }
      for (int i = 0; i < s.length(); i++) {
         if (!Character.isDigit(s.charAt(i))) {
            return false;
         }
      }
      return true;
   }

   /**
    * Only null is replaced; unlike valueOrDefault, "" is kept.
    */
   public static String orEmpty(String s, String fallback) {
      return s == null ? fallback : s;
   }

   public static String firstNonEmpty(String first, String second) {
      return isNullOrEmpty(first) ? second : first;
   }

   /**
    * Only the ends are trimmed. The basic decoder throws IllegalArgumentException on inner line
    * breaks or other non-Base64 characters.
    */
   public static byte[] decodeBase64(String s) {
      return Base64.getDecoder().decode(s.trim());
   }

   public static boolean isEqual(String a, String b) {
      return a == null ? b == null : a.equals(b);
   }

   public static boolean isEqualIgnoreCase(String a, String b) {
      return a == null ? b == null : a.equalsIgnoreCase(b);
   }

   /** Replaces {0}, {1}, ... with the arguments; a null argument prints as "null". */
   public static String format(String pattern, String... args) {
      // Each placeholder is replaced across the whole result in turn, so text inserted earlier is
      // scanned again: format("{0}", "{1}", "x") gives "x".
      if (pattern == null) {
         return null;
      }
      String result = pattern;
      for (int i = 0; args != null && i < args.length; i++) {
         result = result.replace("{" + i + "}", String.valueOf(args[i]));
      }
      return result;
   }

   /** Splits on the delimiter text, dropping empty and blank-trimmed pieces' surrounding spaces. */
   public static String[] split(String s, String delimiter) {
      // Pieces are trimmed and blank ones dropped: split("a, ,b,", ",") gives ["a", "b"], and null
      // gives an empty array.
      List<String> parts = new ArrayList<String>();
      if (s == null) {
         return new String[0];
      }
      int start = 0;
      while (true) {
         int index = s.indexOf(delimiter, start);
         String part = index < 0 ? s.substring(start) : s.substring(start, index);
         if (part.trim().length() > 0) {
            parts.add(part.trim());
         }
         if (index < 0) {
            break;
         }
         start = index + delimiter.length();
      }
      return parts.toArray(new String[0]);
   }

   public static String replace(String s, String from, String to) {
      return s == null ? null : s.replace(from, to);
   }

   /**
    * Null gives "". Escaping text that is already escaped escapes it again, turning "&amp;" into
    * "&amp;amp;".
    */
   public static String escapeXml(String s) {
      if (s == null) {
         return "";
      }
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
         }
      }
      return sb.toString();
   }

   /** A request name as the text of an xsi:type attribute. */
   public static String toTypeName(String s) { return escapeXml(s); }

   /**
    * Surrounding blanks are allowed. Null, other text or a value outside int range throws, and the
    * two-argument form turns that into defaultValue.
    */
   public static int toInt(String s) {
      return Integer.parseInt(s.trim());
   }

   public static int toInt(String s, int defaultValue) {
      try {
         return toInt(s);
      }
      catch (Exception e) {
         return defaultValue;
      }
   }

   public static double toDouble(String s, double defaultValue) {
      try {
         return Double.parseDouble(s.trim());
      }
      catch (Exception e) {
         return defaultValue;
      }
   }

   /**
    * The byte range is -128 to 127, so "200" gives defaultValue.
    */
   public static byte toByte(String s, byte defaultValue) {
      try {
         return Byte.parseByte(s.trim());
      }
      catch (Exception e) {
         return defaultValue;
      }
   }

   /** "true", "yes", "on" and "1" are true and "false", "no", "off" and "0" false, in any case. */
   public static boolean toBoolean(String s, boolean defaultValue) {
      // Unrecognised text, "" included, gives defaultValue.
      if (s == null) {
         return defaultValue;
      }
      String v = s.trim().toLowerCase();
      if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) {
         return true;
      }
      if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) {
         return false;
      }
      return defaultValue;
   }

   public static String fromInt(int i) { return Integer.toString(i); }

   public static String formatNumber(double d) {
      // Whole numbers under 1e15 in magnitude print without a fraction: 3.0 gives "3" and -0.0
      // gives "0". Everything else, NaN included, goes through Double.toString, so 2.5 gives "2.5"
      // and 1e15 gives "1.0E15".
      return d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
   }

   /** The exception's message, or its class name when it has none. */
   public static String describeException(Exception e) {
      if (e == null) {
         return "";
      }
      String message = e.getMessage();
      return isNullOrEmpty(message) ? e.getClass().getName() : message;
   }

   public static String stackTraceOf(Exception e) {
      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      return sw.toString();
   }

   /** The name a component is registered and called under (OperationInfo names it). */
   public static String nameOf(Object component) {
      return OperationInfo.nameOf(component.getClass());
   }

   public static String decode(byte[] data, String charset) {
      if (data == null) {
         return "";
      }
      // An unknown charset name throws from Charset.forName instead of falling back to UTF-8.
      return new String(data, Charset.forName(isNullOrEmpty(charset) ? "UTF-8" : charset));
   }

   public static byte[] toBytes(String s) {
      return s.getBytes(StandardCharsets.UTF_8);
   }

   public static String encodeBase64(byte[] data) {
      return Base64.getEncoder().encodeToString(data);
   }

   /** Line breaks and tabs become spaces, so logged or parsed text stays on one line. */
   public static String normalizeText(String s) {
      if (s == null) {
         return "";
      }
      // The CR LF pair is replaced first so it becomes one space, not two.
      return s.replace("\r\n", " ").replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
   }

   /**
    * Reads "name=value;name2='value; 2'" into the properties. Values may be quoted with ' or ";
    * names and values are trimmed. With overwrite false a property already set is kept.
    */
   public static void parseConnectionString(String connectionString, AttributeMetadata properties, boolean overwrite) {
      // Works pair by pair from i, and a name runs up to the next '='. So a trailing "c" in
      // "a=1;c" is dropped, and "flag;a=1" gives a name of "flag;a". A quoted value runs to the
      // same quote character, or to the end when unclosed, and keeps its inner blanks and ';'.
      // Anything between the closing quote and the next ';' is skipped. For example, "a=1; b='x;y'
      // ;c" sets a to "1" and b to "x;y".
      if (isNullOrEmpty(connectionString)) {
         return;
      }
      int i = 0;
      int n = connectionString.length();
      while (i < n) {
         int eq = connectionString.indexOf('=', i);
         if (eq < 0) {
            break;
         }
         String name = connectionString.substring(i, eq).trim();
         int j = eq + 1;
         while (j < n && connectionString.charAt(j) == ' ') {
            j++;
         }
         String value;
         if (j < n && (connectionString.charAt(j) == '\'' || connectionString.charAt(j) == '"')) {
            char quote = connectionString.charAt(j);
            int end = connectionString.indexOf(quote, j + 1);
            if (end < 0) {
               end = n;
            }
            value = connectionString.substring(j + 1, end);
            int semi = connectionString.indexOf(';', end);
            i = semi < 0 ? n : semi + 1;
         }
         else {
            int semi = connectionString.indexOf(';', j);
            value = (semi < 0 ? connectionString.substring(j) : connectionString.substring(j, semi)).trim();
            i = semi < 0 ? n : semi + 1;
         }
         if (name.length() > 0 && (overwrite || properties.get(name) == null)) {
            properties.set(name, value);
         }
      }
   }

   /** Copies the properties of src that dest does not have yet. */
   public static void copyCustomProperties(AttributeMetadata dest, AttributeMetadata src) {
      // Unlike applyParameters, this copies through get and set, one value per name, and never
      // overwrites.
      String[] names = src.getNames();
      for (int i = 0; i < names.length; i++) {
         if (dest.get(names[i]) == null) {
            dest.set(names[i], src.get(names[i]));
         }
      }
   }

   public static Enumeration keys(HashMap map) {
      // Enumerates a snapshot of the keys taken now, so later changes to the map don't show in it.
      return new Vector(map.keySet()).elements();
   }

   public static String combinePath(String directory, String name) {
      return new File(directory, name).getPath();
   }

   public static boolean fileExists(String path) {
      return path != null && new File(path).exists();
   }

   public static void writeToFile(String text, String path) throws java.io.IOException {
      // Creates or truncates the file and writes UTF-8 without a byte order mark. The writer is
      // closed even when the write fails.
      Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8);
      try {
         writer.write(text);
      }
      finally {
         writer.close();
      }
   }

   public static void writeTextFile(ConnectorRequest request, String text, String path) throws ConnectorException {
      try {
         // An IOException becomes a ConnectorException of type "CoreException" carrying its
         // message, or its class name when it has none.
         writeToFile(text, path);
      }
      catch (java.io.IOException e) {
         throw new ConnectorException("CoreException", describeException(e), e);
      }
   }
}
