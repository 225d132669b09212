package iterators;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import collect.IteratorLists;
import iteration.LookaheadIterator;

// Converts the input iterator to a list, sorts, and iterates
public class SortedIterator<T> extends LookaheadIterator<T> {

    /**
     * Creates a new iterator that sorts a list based on the provided {@code comparator}.
     */
    public SortedIterator(Iterator<? extends T> source, Comparator<? super T> comparator) {
        this.source = source;
        this.comparator = comparator;
    }

    @Override
    protected void computeNext() {
        if (!initialized) {
            // Drains the whole source before the first element is produced, so the source must be
            // finite.
            List<T> list = IteratorLists.toList(source);
            // Collections.sort is stable, so elements the comparator ranks equal keep their source
            // order.
            Collections.sort(list, comparator);
            sorted = list.iterator();
        }
        // Once sorted is exhausted this is false and nextElement keeps its previous value.
        hasNextElement = sorted.hasNext();
        if (hasNextElement) {
            nextElement = sorted.next();
        }

    }

    private final Iterator<? extends T> source;
    private final Comparator<? super T> comparator;
    // Set on calling computeNext for the first time
    private Iterator<T> sorted;
}
