package app.collect;

import java.util.Iterator;

/**
 * Simple implementation of {@link Iterator} which is loaded lazily.
 * {@link #hasNext} and {@link #next} delegate to another {@link Iterator},
 * which is retrieved by calling {@link Iterable#iterator} on source if needed.
 */
public class LazyIterator<T> implements Iterator<T> {

    public final Iterable<? extends T> source;
    public Iterator<? extends T> delegate;

    public LazyIterator(final Iterable<? extends T> source) {
        this.source = source;
    }

    /**
     * source.iterator() runs at most once, on the first hasNext, next or remove. Later calls reuse
     * the same delegate.
     */
    public final void ensureDelegate() {
        if (delegate == null) {
            delegate = source.iterator();
        }
    }

    @Override
    public boolean hasNext() {
        ensureDelegate();
        return delegate.hasNext();
    }

    @Override
    public T next() {
        ensureDelegate();
        return delegate.next();
    }

    @Override
    public void remove() {
        // Calling remove before next still creates the delegate and leaves the outcome to its own
        // remove.
        ensureDelegate();
        delegate.remove();
    }
}
