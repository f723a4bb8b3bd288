package almero.connector.commons.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Two values, e.g. a header or query parameter name and its value.
 */
public record Pair<L, R>(L first, R second) {

    public static <L, R> Pair<L, R> of(L first, R second) {
        return new Pair<>(first, second);
    }

    /**
     * Pairs the values two by two: (k1, v1, k2, v2...) gives [(k1, v1), (k2, v2)...].
     */
    @SafeVarargs
    public static <T> List<Pair<T, T>> listOf(T... keyValues) {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("An even number of values is expected");
        }
        List<Pair<T, T>> pairs = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            pairs.add(of(keyValues[i], keyValues[i + 1]));
        }
        return List.copyOf(pairs);
    }
}
