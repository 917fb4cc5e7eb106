/*
 * Adapts a raw ListIterator so callers see OUT_T values: add and set turn outward values into IN_T
 * through the subclass's convert, while previous passes inner values through toOuter. The
 * inherited readOnly flag makes add and set throw UnsupportedOperationException; the index and
 * hasPrevious queries go straight to the delegate.
 */
package ValviTec;

import java.util.ListIterator;

abstract class ConvertingListIterator<OUT_T, IN_T> extends ConvertingIterator<OUT_T, IN_T> implements java.util.ListIterator<OUT_T> {
	private ListIterator delegate = null;

	public ConvertingListIterator(ListIterator iterator, boolean isReadOnly) {
		super(iterator, isReadOnly);
		this.delegate = iterator;
	}

	protected abstract IN_T convert(OUT_T value);

	/**
	 * A null value is passed on as null without reaching convert.
	 */
	protected final IN_T convertValue(OUT_T value) {
		return value == null ? null : this.convert(value);
	}

	public void add(OUT_T value) {
		if(this.readOnly) {
			throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");
		}
		this.delegate.add(this.convertValue(value));
	}

	public boolean hasPrevious() {
		return this.delegate.hasPrevious();
	}

	public int nextIndex() {
		return this.delegate.nextIndex();
	}

	public OUT_T previous() {
		return this.toOuter(this.delegate.previous());
	}

	public int previousIndex() {
		return this.delegate.previousIndex();
	}

	public void set(OUT_T value) {
		if(this.readOnly) {
			throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");
		} else {
			this.delegate.set(this.convertValue(value));
		}
	}
}
