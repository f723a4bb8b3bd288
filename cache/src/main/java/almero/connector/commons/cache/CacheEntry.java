package almero.connector.commons.cache;

import org.jetbrains.annotations.NotNull;

/** A key and its value in a cache table. */
public record CacheEntry(@NotNull CacheData key, @NotNull CacheData value) {
}
