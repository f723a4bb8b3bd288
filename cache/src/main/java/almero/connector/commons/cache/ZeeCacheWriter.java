package almero.connector.commons.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/** Fills the tables of a cache while it loads. */
public final class ZeeCacheWriter {

  private final CachePageLoader loader;
  private final HeaderPage headerPage;
  private final Map<String, ZeeCacheTableWriter> tables = new LinkedHashMap<>();
  // first after the header, so the root table stays where it was when the cache reloads
  private final ZeeCacheTableWriter root;

  ZeeCacheWriter(@NotNull CachePageLoader loader, @NotNull HeaderPage headerPage) {
    this.loader = loader;
    this.headerPage = headerPage;
    root = new ZeeCacheTableWriter(loader);
  }

  /**
   * @return the writer of the named table, created on first use.
   */
  @NotNull
  public ZeeCacheTableWriter table(@NotNull String name) {
    return tables.computeIfAbsent(name, n -> new ZeeCacheTableWriter(loader));
  }

  /**
   * Record each table in the root table, and the root table in the header.
   */
  void close() {
    tables.forEach((name, table) -> root.add(name, table.desc.bytes()));
    headerPage.rootTable(root.desc);
  }
}
