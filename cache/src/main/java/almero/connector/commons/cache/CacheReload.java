/*
 * Answers whether a cache must be reloaded: noReload hands out one shared instance without a
 * cause, and reload builds a new one carrying its cause.
 */
package almero.connector.commons.cache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Whether a cache must be reloaded, and why. */
public record CacheReload(boolean needed, @Nullable String cause) {

  private static final CacheReload NO_RELOAD = new CacheReload(false, null);

  @NotNull
  public static CacheReload noReload() {
    return NO_RELOAD;
  }

  @NotNull
  public static CacheReload reload(@NotNull String cause) {
    return new CacheReload(true, cause);
  }
}
