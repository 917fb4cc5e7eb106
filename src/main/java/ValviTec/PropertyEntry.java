/*
 * Holds one parsed property pair, with public name and value fields.
 */
package ValviTec;

/**
 * One name=value pair of a property string; value is null when the pair has no "=".
 */
public class PropertyEntry {
    public String name;
    public String value;

    public PropertyEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
