/*
 * Pairs a statement parameter's name with its value, both public and mutable.
 */
package ValviTec;

/**
 * A statement parameter: its name ("1", "2" ... for "?" positions) and value.
 */
public class ParameterEntry {
    public String name;
    public Object value;

    public ParameterEntry(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
