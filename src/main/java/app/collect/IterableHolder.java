package app.collect;

import java.util.Iterator;

/**
 * Holds a lazily created iterator over another iterable.
 */
public class IterableHolder<T> {

    public final Iterator<? extends T> iterator;

    public IterableHolder(final Iterable<? extends T> source) {
        super();

        // Wrapping defers source.iterator() until this iterator is first used.
        this.iterator = new LazyIterator<T>(source);
    }

}
