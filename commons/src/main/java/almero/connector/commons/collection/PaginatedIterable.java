/*
 * Lazily concatenates pages returned by a function of the item offset; each new iterator starts
 * again at offset 0 and calls the function afresh.
 */
package almero.connector.commons.collection;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.IntFunction;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;

/**
 * Items fetched page by page, each page asked for by the offset of its first item, until an
 * empty page.
 */
public final class PaginatedIterable<T> implements Iterable<T> {

    private final IntFunction<List<T>> pageByOffset;

    private PaginatedIterable(IntFunction<List<T>> pageByOffset) {
        this.pageByOffset = pageByOffset;
    }

    public static <T> PaginatedIterable<T> byOffset(@NotNull IntFunction<List<T>> pageByOffset) {
        return new PaginatedIterable<>(pageByOffset);
    }

    public Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    @NotNull
    @Override
    public Iterator<T> iterator() {
        return new Iterator<>() {
            private int offset;
            private Iterator<T> page = Collections.emptyIterator();
            private boolean done;

            @Override
            public boolean hasNext() {
                // The loop fetches a new page only when the current one is used up; done stays
                // set, so nothing is fetched after the end.
                while (!page.hasNext() && !done) {
                    List<T> items = pageByOffset.apply(offset);
                    if (items == null || items.isEmpty()) {
                        done = true;
                    } else {
                        // The next offset is the count of items seen so far, and a short page does
                        // not end iteration: pages of 3 and 2 items lead to calls at 0, 3 and 5,
                        // where an empty page ends it.
                        offset += items.size();
                        page = items.iterator();
                    }
                }
                return page.hasNext();
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return page.next();
            }
        };
    }
}
