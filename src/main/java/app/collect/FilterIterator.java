/*
 * Walks the holder's iterator, yielding only elements for which predicate.test is true and keeping
 * one element of lookahead in current. hasNext consumes elements until one matches; next hands out
 * that element and clears prepared. For 1, 2, 3 with an odd test, the second hasNext consumes 2
 * and 3 and returns true.
 */
package app.collect;

import app.collect.predicate.Predicate;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator that returns only the elements of the source that match the predicate.
 */
public class FilterIterator implements Iterator {

    public final IterableHolder source;
    public final Predicate predicate;

    public boolean prepared;
    public boolean matched;

    public Object current;

    public FilterIterator(final IterableHolder source, final Predicate predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    public boolean hasNext() {
        if (!prepared) {
            matched = false;
            while (source.iterator.hasNext()) {
                current = source.iterator.next();
                if (predicate.test(current)) {
                    matched = true;
                    break;
                }
            }
            // Set even when nothing matched, so later hasNext calls return false at once without
            // reading the source again.
            prepared = true;
        }
        return matched;
    }

    @Override
    public Object next() {
        if (!prepared) {
            matched = hasNext();
        }
        if (!matched) {
            throw new NoSuchElementException();
        }
        prepared = false;
        return current;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove not supported");
    }
}
