/*
 * Immutable holder for one column's name, SQL type name and size, all set once in the constructor.
 */
package ValviTec;

/**
 * A column definition of a temporary table: name, SQL type name and size.
 */
public class TypeMetadata {
    private final String name;
    private final String type;
    private final int size;

    public TypeMetadata(String name, String type, int size) {
        this.name = name;
        this.type = type;
        this.size = size;
    }

    public String getName() {
        return name;
    }
}
