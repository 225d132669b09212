/*
 * Minimal stream-like helper: of wraps a list, filter returns a new query over a filtered copy,
 * and findFirst or forEach end the chain.
 */
package stream;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A small filter/find/forEach chain over a list.
 */
public class CalendarQuery<T> {
    private final List<T> items;

    private CalendarQuery(List<T> items) {
        // The list is kept by reference, so a query made by of sees later changes to it; filter
        // never changes it.
        this.items = items;
    }

    public static <T> CalendarQuery<T> of(List<T> items) {
        return new CalendarQuery<>(items);
    }

    public CalendarQuery<T> filter(Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }
        return new CalendarQuery<>(result);
    }

    public Optional<T> findFirst() {
        // A null first element yields an empty Optional rather than throwing.
        return items.isEmpty() ? Optional.empty() : Optional.ofNullable(items.get(0));
    }

    public void forEach(Consumer<T> action) {
        for (T item : items) {
            action.accept(item);
        }
    }
}
