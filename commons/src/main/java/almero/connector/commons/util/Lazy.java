/*
 * Computes a value once, on the first get(), and caches it for all later calls, even across
 * threads.
 */
package almero.connector.commons.util;

import java.util.Objects;
import java.util.function.Supplier;

/**
 * A value computed once, on the first get().
 */
public final class Lazy<T> implements Supplier<T> {

    /**
     * Doubles as the "not yet computed" flag and is cleared after use. If the supplier throws, it
     * stays set, and the next get() tries again.
     */
    private volatile Supplier<T> supplier;
    private volatile T value;

    private Lazy(Supplier<T> supplier) {
        this.supplier = Objects.requireNonNull(supplier);
    }

    public static <T> Lazy<T> of(Supplier<T> supplier) {
        return new Lazy<>(supplier);
    }

    @Override
    public T get() {
        // Double-checked locking: the first check avoids the lock once the value is known, and the
        // second stops two threads from both computing it.
        if (supplier != null) {
            synchronized (this) {
                if (supplier != null) {
                    // Written before the supplier is cleared, so a thread that sees a null
                    // supplier also sees the value. A null result is cached like any other.
                    value = supplier.get();
                    supplier = null;
                }
            }
        }
        return value;
    }
}
