/*
 * A record of values that ignores case in names and can hold several values per name. Values live
 * in lists keyed by the lower-cased name, and a second map keeps the spelling the name was first
 * created with; getNames, findNames and toString return that spelling. get and set also accept
 * name#N, which becomes the 0-based index N-1 on the base name. Both maps are insertion-ordered,
 * so names come back in the order they were first added.
 */
package ValviTec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A record of named values: connection properties, the inputs of an operation and each row it
 * outputs. Names are matched without regard to case and keep the spelling first set. A name can
 * hold several values (the indexed inputs such as propertyname#), read by 0-based index.
 */
public class AttributeMetadata implements NameValueListener
{
   /**
    * Maps each lower-cased name to the spelling used when it was first created.
    */
   private final Map<String, String> names = new LinkedHashMap<String, String>();
   private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

   private List<String> list(String name, boolean create) {
      // Lowering the key makes Name and NAME share one list. When create adds a name, both maps
      // gain the key together, so they always hold the same keys.
      String key = name.toLowerCase();
      List<String> list = values.get(key);
      if (list == null && create) {
         list = new ArrayList<String>();
         values.put(key, list);
         names.put(key, name);
      }
      return list;
   }

   /** "name#N" stands for the N-th (1-based) value of name. */
   private static final java.util.regex.Pattern INDEXED = java.util.regex.Pattern.compile("(.+)#(\\d+)");

   /** First value of the name, or null when it is not set. */
   public String get(String name) {
      java.util.regex.Matcher indexed = INDEXED.matcher(name);
      // For example, propertyname#2 reads index 1 of propertyname. #0 gives index -1, which getAt
      // answers with null.
      if (indexed.matches()) return getAt(indexed.group(1), Integer.parseInt(indexed.group(2)) - 1);
      List<String> list = list(name, false);
      // A name that holds no values yields null, just as a missing name does.
      return list == null || list.isEmpty() ? null : list.get(0);
   }

   /** Value at a 0-based index, or null past the end. */
   String getAt(String name, int index) {
      List<String> list = list(name, false);
      return list == null || index < 0 || index >= list.size() ? null : list.get(index);
   }

   /** True when every name is spelt in lower case. */
   boolean hasLowercaseKeys() {
      for (String name : names.values()) {
         // The stored spellings are checked, so a name first set as Name stays mixed case even if
         // it is later set as name.
         if (!name.equals(name.toLowerCase())) return false;
      }
      return true;
   }

   int count(String name) {
      List<String> list = list(name, false);
      return list == null ? 0 : list.size();
   }

   /** Replaces every value of the name with one value. */
   public void set(String name, String value) {
      java.util.regex.Matcher indexed = INDEXED.matcher(name);
      if (indexed.matches()) {
         // Setting name#N writes only that one slot and keeps the other values, whereas set
         // without an index replaces all of them.
         setIndexedValue(indexed.group(1), value, Integer.parseInt(indexed.group(2)) - 1);
         return;
      }
      List<String> list = list(name, true);
      list.clear();
      list.add(value);
   }

   public void addOrReplaceEntry(String name, String value) { set(name, value); }

   /** Appends a value to the name. */
   public void addEntry(String name, String value) {
      list(name, true).add(value);
   }

   /** Sets the value at a 0-based index, padding with empty values up to it. */
   public void setIndexedValue(String name, String value, int index) {
      List<String> list = list(name, true);
      // For example, setting index 2 on an empty list adds "" and "" and then the value.
      while (list.size() <= index) {
         list.add("");
      }
      list.set(index, value);
   }

   public String[] getNames() {
      return names.values().toArray(new String[0]);
   }

   /** Names matching a pattern where '*' stands for any text, compared without case. */
   public String[] findNames(String pattern) {
      List<String> found = new ArrayList<String>();
      // The pattern is lower-cased and quoted, and each * closes the quote, inserts .* and reopens
      // it; for example, prop* becomes \Qprop\E.*\Q\E. matches requires the whole lower-cased name
      // to fit.
      String regex = ("\\Q" + pattern.toLowerCase() + "\\E").replace("*", "\\E.*\\Q");
      for (Map.Entry<String, String> e : names.entrySet()) {
         if (e.getKey().matches(regex)) {
            found.add(e.getValue());
         }
      }
      return found.toArray(new String[0]);
   }

   /** Whether this record is a row of an operation's output; plain records are not. */
   public boolean isDataRow() {
      // Always false for this class.
      return false;
   }

   void clear() {
      names.clear();
      values.clear();
   }

   boolean isEmpty() {
      return values.isEmpty();
   }

   void copyFrom(AttributeMetadata other) {
      for (Map.Entry<String, List<String>> e : other.values.entrySet()) {
         // Each of other's names is copied with its own spelling, and its whole list is replaced.
         // Names found only in this record are kept. A name this record already holds keeps its
         // spelling here.
         List<String> list = list(other.names.get(e.getKey()), true);
         list.clear();
         list.addAll(e.getValue());
      }
   }

   public String toString() {
      StringBuilder sb = new StringBuilder("{");
      for (Map.Entry<String, List<String>> e : values.entrySet()) {
         if (sb.length() > 1) sb.append(", ");
         // A single value prints on its own and several print as a list, for example {a=1, b=[2,
         // 3]}.
         sb.append(names.get(e.getKey())).append('=').append(e.getValue().size() == 1 ? e.getValue().get(0) : e.getValue());
      }
      return sb.append('}').toString();
   }
}
