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

    int size() {
        return values.size();
    }

    void clear() {
        values.clear();
    }
}
