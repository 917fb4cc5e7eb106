/*
 * Exposes an int value through TypedValue's int accessors; the base constructor receives 7.
 */
package ValviTec;

public class ValueHolder extends TypedValue {
	public ValueHolder (Object object, Object value) {
		super(object, value, 7);
	}

	public void setValue(int value) {
		setIntValue(value);
	}

	public int getValue() {
		return getIntValue();
	}
}
