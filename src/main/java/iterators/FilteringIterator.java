package iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

import functions.ElementFilter;

/** An iterator that filters out any items not matching the provided predicate. */
public class FilteringIterator<T> implements Iterator<T> {
    /**
     * Wraps the given source iterator with the given filter.
     */
    public FilteringIterator(Iterator<? extends T> source,
        ElementFilter<? super T> predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    /** Advances pending to the next item that matches the filter, if there is one. */
    private void advance() {
        // pending keeps the last item consumed even when nothing matched, so only hasPending says
        // whether it is valid.
        boolean found = false;
        while (source.hasNext()) {
            pending = source.next();
            if (predicate.test(pending)) {
                found = true;
                break;
            }
        }
        hasPending = found;
    }

    @Override
    public boolean hasNext() {
        if (!started) {
            advance();
            started = true;
        }
        return hasPending;
    }

    @Override
    public T next() {
        if (!started) {
            // hasNext advances the source and sets started.
            hasPending = hasNext();
        }
        if (!hasPending) {
            throw new NoSuchElementException();
        }
        // Clearing started makes the next hasNext or next advance the source again, so each match
        // is returned exactly once.
        started = false;
        return pending;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove not supported");
    }

    private final Iterator<? extends T> source;
    private final ElementFilter<? super T> predicate;

    /** Is there a pending element? */
    private boolean hasPending;

    /** The pending element. */
    private T pending;
    /** Has "advance" been called since the last element was returned? */
    private boolean started;
}
