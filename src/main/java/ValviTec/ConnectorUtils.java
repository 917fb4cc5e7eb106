/*
 * Gathers static helpers for connector code: lenient boolean and integer parsing, property-string
 * parsing, quoting, lookups by name in filter trees and parameter lists, naming of computed query
 * columns, and mapping between type names and Java classes. Name comparisons go through
 * StringUtil.namesMatch. Each method is independent of the others apart from buildExpressionName,
 * which relies on appendExpression and checksum, and convertValue, which relies on typeForName and
 * passThrough.
 */
package ValviTec;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ConnectorUtils {
   private static final String FOLDER_NAME = "CData";

   public static boolean isTrue(String text) {
      if(text != null && text.length() > 0) {
         String normalized = text.trim().toLowerCase();
         // Only 1, y, yes or true count as true, case-insensitive after trimming; null, empty and
         // any other text give false.
         return normalized.equals("1") || normalized.equals("y") || normalized.equals("yes") || normalized.equals("true");
      }

      return false;
   }

   public static Hashtable parseProperties(String text) throws Exception {
      Hashtable result = new Hashtable();
      PropertyParser parser = new PropertyParser(text);

      PropertyEntry entry;
      while((entry = parser.next()) != null) {
         // When a name repeats, the first occurrence wins; a null value is stored as "" because
         // Hashtable rejects null values.
         if(!result.containsKey(entry.name)) {
            result.put(entry.name, entry.value == null?"":entry.value);
         }
      }

      return result;
   }

   public static String quoteIfNeeded(String text) {
      if(text != null && text.length() > 0) {
         // Quoting is needed when the text holds '=' (61) or ';' (59); inner quotes are doubled,
         // so a=b"c becomes "a=b""c".
         boolean needsQuotes = text.indexOf(61) > -1 || text.indexOf(59) > -1;
         if(needsQuotes) {
            StringBuilder builder = new StringBuilder();
            builder.append('\"');
            builder.append(text.replaceAll("\"", "\"\""));
            builder.append('\"');
            text = builder.toString();
         }
      }

      return text;
   }

   static ConditionValue findMatchingNode(FilterCondition root, String name) {
      if(root == null) {
         return null;
      } else {
         // Breadth-first walk: compound nodes queue both children, and the first comparison whose
         // left operand matches the name returns its right operand, or null if none does.
         Vector pending = new Vector();
         pending.add(root);

         while(pending.size() > 0) {
            FilterCondition condition = (FilterCondition)pending.remove(0);
            if(condition instanceof ComparisonExpression) {
               ComparisonExpression comparison = (ComparisonExpression)condition;
               if(StringUtil.namesMatch(comparison.leftOperand.value, name)) {
                  return comparison.rightOperand;
               }
            } else {
               CompoundCondition compound = (CompoundCondition)condition;
               pending.add(compound.left);
               pending.add(compound.right);
            }
         }

         return null;
      }
   }

   static ParameterEntry findByName(List<ParameterEntry> entries, String name) {
      for(int i = 0; i < entries.size(); ++i) {
         ParameterEntry entry = entries.get(i);
         // A leading '@' on the requested name is ignored, so "@id" finds an entry named "id".
         if(StringUtil.namesMatch(name.startsWith("@") ? name.substring(1) : name, entry.name)) {
            return entry;
         }
      }

      return null;
   }

   public static boolean containsName(String name, List<String> names) {
      if(name != null && names != null) {
         for (String candidate : names) {
            if(StringUtil.namesMatch(candidate, name)) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   public static String checksum(String text) {
      long sum = 0L;

      // The sum of the character codes, as decimal text; "ab" gives 97 + 98 = 195.
      for(int i = 0; i < text.length(); ++i) {
         sum += (long)text.charAt(i);
      }

      return sum + "";
   }

   public static String buildExpressionName(QueryFunction function) {
      StringBuffer buffer = new StringBuffer();
      appendExpression(function, buffer);
      String name = buffer.toString();
      // Names longer than 15 characters are replaced by "rsbexpr" plus the checksum of the full
      // name, so long expressions still get a short, repeatable name.
      if(name.length() > 15) {
         name = "rsbexpr" + checksum(name);
      }

      return name;
   }

   private static void appendExpression(QueryFunction function, StringBuffer buffer) {
      // Joins parts with '_' and recurses into nested functions; "*" arguments add nothing, so
      // COUNT(*) yields just "COUNT".
      if(buffer.length() > 0) {
         buffer.append("_");
      }

      buffer.append(function.name);

      for (QueryColumn column : function.getArguments()) {
         if(column instanceof QueryFunction) {
            appendExpression((QueryFunction)column, buffer);
         } else if(!"*".equals(column.name)) {
            buffer.append("_" + toSafeName(column.name));
         }
      }

   }

   private static String toSafeName(String name) {
      return StringUtil.sanitizeName(name);
   }

   public static boolean isNumber(Object value) {
      return value instanceof Number;
   }

   public static String getPropertyIgnoreCase(SelectStatement statement, String name) {
      Enumeration keys = statement.properties.keys();

      String key;
      do {
         if(!keys.hasMoreElements()) {
            // When no key matches, the requested name itself is returned.
            return name;
         }

         key = (String)keys.nextElement();
      } while(!key.equalsIgnoreCase(name));

      return statement.properties.get(key);
   }

   public static int parseIntOrThrow(String text) throws ConnectorException {
      int result;
      try {
         result = Integer.parseInt(text);
      } catch (Exception e) {
         // Any parse failure, including null or out-of-range text, becomes a ConnectorException
         // with code "rsb:parseint".
         throw new ConnectorException("rsb:parseint", "Not a valid integer [" + text + "].");
      }

      return result;
   }

   public static String getDefaultStoreDir() {
      String osName = System.getProperty("os.name");
      // On Windows the base is the AppData environment variable; elsewhere it is the user's
      // Library/Application Support folder, with the same fixed subfolder appended in both cases.
      return osName != null && osName.toUpperCase().contains("WIN")?StringUtil.combinePath(System.getenv("AppData"), "CData\\Dynamics CRM Data Provider"):StringUtil.combinePath(System.getProperty("user.home") + "/Library/Application Support", "CData\\Dynamics CRM Data Provider");
   }

   public static String getBaseDir() {
      String osName = System.getProperty("os.name");
      return osName != null && osName.toUpperCase().contains("WIN")?System.getenv("AppData"):System.getProperty("user.home") + "/Library/Application Support";
   }

   static Object passThrough(String value, Type type, String format) {
      // Type and format are ignored and the text comes back unchanged, so convertValue returns its
      // input string.
      return value;
   }

   static Object convertValue(String value, String typeName, String format) {
      return passThrough(value, typeForName(typeName), format);
   }

   public static String toSqlTypeName(Class type) {
      // Only primitive classes and the java.sql date and time classes are recognised; byte, short
      // and int map to "int", and boxed types such as Integer fall through to "string".
      if(type == null) {
         return null;
      } else if(type.equals(Integer.TYPE)) {
         return "int";
      } else if(type.equals(Byte.TYPE)) {
         return "int";
      } else if(type.equals(Long.TYPE)) {
         return "long";
      } else if(type.equals(Float.TYPE)) {
         return "float";
      } else if(type.equals(Double.TYPE)) {
         return "double";
      } else if(type.equals(Date.class)) {
         return "datetime";
      } else if(type.equals(Time.class)) {
         return "datetime";
      } else if(type.equals(Timestamp.class)) {
         return "datetime";
      } else if(type.equals(Short.TYPE)) {
         return "int";
      } else {
         return type.equals(Boolean.TYPE)?"boolean":"string";
      }
   }

   public static Class typeForName(String typeName) {
      if(StringUtil.isNullOrEmpty(typeName)) {
         return String.class;
      } else {
         // Matching is on the lower-cased name, with optional "xs:" prefixes; unlisted names fall
         // back to String.class, as does null or empty input.
         String name = typeName.toLowerCase();
         if(!name.equals("int") && !name.equals("xs:int") && !name.equals("integer") && !name.equals("xs:integer") && !name.equals("int32")) {
            if(name.equals("decimal") || name.equals("xs:decimal")) {
               return BigDecimal.class;
            } else if(!name.equals("time") && !name.equals("xs:time")) {
               if(!name.equals("long") && !name.equals("xs:long")) {
                  if(!name.equals("boolean") && !name.equals("xs:boolean") && !name.equals("bool") && !name.equals("xs:bool")) {
                     if(!name.equals("datetime") && !name.equals("xs:datetime") && !name.equals("date") && !name.equals("xs:date")) {
                        if(!name.equals("double") && !name.equals("xs:double")) {
                           if(name.equals("Object")) {
                              return Object.class;
                           } else {
                              return String.class;
                           }
                        } else {
                           return Double.TYPE;
                        }
                     } else {
                        return Date.class;
                     }
                  } else {
                     return Boolean.TYPE;
                  }
               } else {
                  return Long.TYPE;
               }
            } else {
               return Time.class;
            }
         } else {
            return Integer.TYPE;
         }
      }
   }

   public static void dumpStackTrace() {
      // Writes each frame's class and method name, one per line, to a fixed file path; any write
      // failure is ignored.
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      String text = "";
      StackTraceElement[] elements = stackTrace;
      int count = stackTrace.length;

      for(int i = 0; i < count; ++i) {
         StackTraceElement element = elements[i];
         text += element.getClassName() + " " + element.getMethodName() + "\n";
      }

      try {
         StringUtil.writeToFile(text, "C:\\jdbcdump.txt");
      } catch (Exception e) {
         ;
      }

   }

   public static void dumpToFile(String text) {
      try {
         StringUtil.writeToFile(text, "C:\\jdbcdump.txt");
      } catch (Exception e) {
         ;
      }

   }
}
