/*
 * Keeps an ordered list of strings in a Vector, with reads that return "" for bad indexes or null
 * slots instead of throwing. Every mutator that returns an int returns 0.
 */
package ValviTec;

import java.util.Vector;

public class StringVector {

    private Vector elements = new Vector();

    /**
     * For example, index 5 on a list of 3 gives "", as does a null slot.
     */
    public String getElement(int index) {
        if ((index < 0) || (index >= this.elements.size())) {
            return "";
        }
        if (this.elements.elementAt(index) == null) {
            return "";
        }
        return this.elements.elementAt(index).toString();
    }

    public int addInt(int value) {
        this.elements.addElement("" + value);
        return 0;
    }

    public int addElement(String value) {
        this.elements.addElement(value);
        return 0;
    }

    /**
     * For example, "hello" with 3 stores "hel" and with 10 stores "hello"; a negative length makes
     * substring throw.
     */
    public int addPrefix(String value, int prefixLength) {
        if (prefixLength > value.length()) {
            prefixLength = value.length();
        }
        this.elements.addElement(value.substring(0, prefixLength));
        return 0;
    }

    /**
     * Throws on an empty list because elementAt(-1) is out of range; a null last element becomes
     * "null" plus value.
     */
    public int appendToLast(String value) {
        int lastIndex = this.elements.size() - 1;
        String combined = (String)this.elements.elementAt(lastIndex) + value;
        this.elements.setElementAt(combined, lastIndex);
        return 0;
    }

    /**
     * Growing pads with nulls, which getElement reports as "".
     */
    public int truncate(int upto) {
        this.elements.setSize(upto);
        return 0;
    }

    public int setElement(int index, String value) {
        this.elements.setElementAt(value, index);
        return 0;
    }

    public int setElement(int index, Utf8Text textSource) {
        return setElement(index, textSource.getText());
    }

    public int setInt(int index, int value) {
        this.elements.setElementAt("" + value, index);
        return 0;
    }

    public int size() {
        return this.elements.size();
    }

    public void clear() {
        this.elements.setSize(0);
    }

    /**
     * Unparsable or missing entries give 0, so "12a" and "" both return 0.
     */
    public int getInt(int index) {
        try {
            return Integer.parseInt(getElement(index));
        } catch (Exception e) {
        }
        return 0;
    }

    public int getLength(int index) {
        return getElement(index).length();
    }

    public int removeLast() {
        if (size() > 0) {
            return truncate(size() - 1);
        }
        return 0;
    }

    public int indexOf(String value) {
        return this.elements.indexOf(value);
    }

    public int indexOf(String value, int startIndex) {
        return this.elements.indexOf(value, startIndex);
    }

    public String[] toArray() {
        return (String[])this.elements.toArray(new String[0]);
    }
}
