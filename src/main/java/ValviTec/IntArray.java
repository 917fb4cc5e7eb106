/*
 * Wraps an ArrayList of mixed entries: add stores text, set and setSize store Integer values, and
 * get and indexOf read every entry through String.valueOf.
 */
package ValviTec;

import java.util.ArrayList;

/**
 * A growable list of values (texts or numbers); get gives an entry as text.
 */
class IntArray {
    private final ArrayList<Object> values = new ArrayList<>();

    void add(String value) {
        values.add(value);
    }

    String get(int index) {
        return String.valueOf(values.get(index));
    }

    /** The entry as a number (0 for one that is not). */
    int getInt(int index) {
        Object v = values.get(index);
        // Text stored with add gives 0 here even when it holds digits, such as "5".
        return v instanceof Integer ? (Integer) v : 0;
    }

    void set(int index, int value) {
        values.set(index, value);
    }

    /** Cuts the list to size entries or fills it up with 0. */
    void setSize(int size) {
        while (values.size() > size) {
            values.remove(values.size() - 1);
        }
        while (values.size() < size) {
            values.add(0);
        }
    }

    int indexOf(String value) {
        for (int i = 0; i < values.size(); i++) {
            // Compares as text, so a number stored by set is found by its digits: set(0, 7) and
            // then indexOf("7") gives 0.
            if (get(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    int size() {
        return values.size();
    }

    void clear() {
        values.clear();
    }
}
