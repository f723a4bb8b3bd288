/*
 * Null helpers: a fallback for a null value and a test for null among values.
 */
package almero.connector.commons.util;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    public static <T> T defaultTo(@Nullable T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * True if at least one argument is null; with no arguments it returns false.
     */
    public static boolean anyNull(Object... values) {
        return Arrays.stream(values).anyMatch(Objects::isNull);
    }
}
