/*
 * Adapter that converts an iterator's elements lazily through toOuter as next returns them,
 * forwarding hasNext and remove and optionally refusing remove.
 */
package ValviTec;

import java.util.Iterator;

/**
 * Presents an Iterator of IN_T values as OUT_T values through toOuter, with an optional read-only
 * mode that refuses remove.
 */
abstract class ConvertingIterator<OUT_T, IN_T> implements Iterator<OUT_T> {
    /**
     * Raw type, so toOuter receives each element as Object and the subclass casts it.
     */
    private final Iterator iterator;
    protected final boolean readOnly;

    ConvertingIterator(Iterator iterator, boolean readOnly) {
        this.iterator = iterator;
        this.readOnly = readOnly;
    }

    protected abstract OUT_T toOuter(Object value);

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public OUT_T next() {
        return toOuter(iterator.next());
    }

    public void remove() {
        // The check comes before the delegate is touched, so a read-only iterator never changes
        // the underlying collection.
        if (readOnly)
            throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");
        iterator.remove();
    }
}
