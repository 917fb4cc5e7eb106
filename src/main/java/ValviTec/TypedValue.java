/*
 * Pairs a value with its owner and an int type code; the value is read back as an int when it is
 * numeric.
 */
package ValviTec;

/**
 * A value held for an owner, tagged with a type code.
 */
class TypedValue {
    protected Object owner;
    protected Object value;
    protected int type;

    TypedValue(Object owner, Object value, int type) {
        this.owner = owner;
        this.value = value;
        this.type = type;
    }

    void setIntValue(int value) {
        this.value = Integer.valueOf(value);
    }

    /** The value as an int; 0 when it is not a number. */
    int getIntValue() {
        // Any Number is narrowed with intValue, so a Long or Double is truncated, while null or a
        // String such as "5" gives 0.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
