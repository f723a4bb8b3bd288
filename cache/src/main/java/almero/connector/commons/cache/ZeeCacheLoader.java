package almero.connector.commons.cache;

import org.jetbrains.annotations.NotNull;

/** Fills a cache, when it is created or reloaded, through the given writer. */
@FunctionalInterface
public interface ZeeCacheLoader {

  void load(@NotNull ZeeCacheWriter writer);
}
