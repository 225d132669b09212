/*
 * Maps a source iterator lazily through an ElementMapper: hasNext defers to the source, and each
 * computeNext pulls one source element and returns the mapper's result for it.
 */
package iterators;

import java.util.Iterator;

import functions.ElementMapper;
import iteration.BaseIterator;

/** An iterator wrapper that transforms each input element into another object. */
public class TransformingIterator<T, R> extends BaseIterator<R> {

    public TransformingIterator(Iterator<? extends T> source, ElementMapper<? super T,
        ? extends R> transform) {
        this.source = source;
        this.transform = transform;
    }

    @Override
    public R computeNext() {
        return transform.apply(source.next());
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    private final Iterator<? extends T> source;
    private final ElementMapper<? super T, ? extends R> transform;
}
