/*
 * A FormatItem named "row" that reports itself as a data row and exposes its values as a list and
 * its column names as a map of positions.
 */
package ValviTec;

import java.util.HashMap;
import java.util.Vector;

/**
 * A row of an operation's output: an item whose values are read by name, and by position in the
 * order the names were first set.
 */
public class DataRow extends FormatItem {
    public DataRow() {
        super("row");
    }

    /** The row as the item it is. */
    public FormatItem getItem() {
        return this;
    }

    @Override
    public boolean isDataRow() {
        return true;
    }

    /** The first value of every name, in column order. */
    public Vector getValues() {
        Vector values = new Vector();
        for (String name : getNames()) {
            values.add(get(name));
        }
        return values;
    }

    /** Lower-cased column name to its 0-based position. */
    public HashMap getColumnIndexes() {
        HashMap indexes = new HashMap();
        String[] names = getNames();
        for (int i = 0; i < names.length; i++) {
            // Lower-casing lets callers look a column up in any case. Two names that differ only
            // in case collide, and the later position wins.
            indexes.put(names[i].toLowerCase(), Integer.valueOf(i));
        }
        return indexes;
    }
}
