package ValviTec;

import java.util.HashMap;
import java.util.Vector;

/**
 * A row of an operation's output: its values by name, and by position in the order the names
 * were first set.
 */
public class DataRow extends AttributeMetadata {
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
            indexes.put(names[i].toLowerCase(), Integer.valueOf(i));
        }
        return indexes;
    }
}
