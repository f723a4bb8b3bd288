/*
 * Reads and writes the fields in the cache's first 32 bytes through the page loader, fetching
 * those bytes again on every read. The layout is the magic long at 0, the version int at 8, the
 * application version int at 12, the date in epoch millis at 16, and the root table's bucket
 * position long at 24.
 */
package almero.connector.commons.cache;

import java.nio.ByteBuffer;
import java.time.Instant;

import org.jetbrains.annotations.NotNull;

/**
 * Page 0 of a cache: a magic number, the cache version, the application version, the cache date and
 * where the root table is.
 */
final class HeaderPage {

  private static final long MAGIC = 0x5a45454341434845L; // "ZEECACHE"
  private final CachePageLoader loader;

  HeaderPage(@NotNull CachePageLoader loader) {
    this.loader = loader;
  }

  boolean isCacheHeader() {
    return field().getLong(0) == MAGIC;
  }

  int version() {
    return field().getInt(8);
  }

  int applicationVersion() {
    return field().getInt(12);
  }

  @NotNull
  Instant cacheDate() {
    return Instant.ofEpochMilli(field().getLong(16));
  }

  @NotNull
  TableDesc rootTable() {
    return new TableDesc(field().getLong(24));
  }

  void rootTable(@NotNull TableDesc table) {
    loader.writeLong(24, table.buckets());
  }

  /**
   * Writes only the first 24 bytes; the root table position is set separately by
   * rootTable(TableDesc).
   */
  void init(int version, int applicationVersion, @NotNull Instant cacheDate) {
    loader.write(0, ByteBuffer.allocate(24).putLong(MAGIC).putInt(version).putInt(applicationVersion)
        .putLong(cacheDate.toEpochMilli()).array());
  }

  private ByteBuffer field() {
    return ByteBuffer.wrap(loader.read(0, 32));
  }
}
