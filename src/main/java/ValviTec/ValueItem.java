/*
 * Immutable list entry holding a display name, a value, extra text and a kind code, with getters
 * for the value and the kind.
 */
package ValviTec;

/**
 * One item of a value list: a display name, its value, extra text and the kind of list it is in.
 */
class ValueItem {
    private final String name;
    private final String value;
    private final String extra;
    private final int kind;

    ValueItem(String name, String value, String extra, int kind) {
        this.name = name;
        this.value = value;
        this.extra = extra;
        this.kind = kind;
    }

    int getType() {
        return kind;
    }

    String getValue() {
        return value;
    }
}
