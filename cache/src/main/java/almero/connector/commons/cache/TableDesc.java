package almero.connector.commons.cache;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Where a table's hash buckets are. Each bucket holds the position of the last entry added with that hash, each
 * entry the position of the one added before it.
 */
record TableDesc(long buckets) {

  static final int BUCKET_COUNT = 512;

  @NotNull
  static TableDesc read(@NotNull CacheData data) {
    return new TableDesc(ByteBuffer.wrap(data.bytes()).getLong());
  }

  byte[] bytes() {
    return ByteBuffer.allocate(8).putLong(buckets).array();
  }

  /**
   * @return the position of the bucket of that key hash.
   */
  long bucket(int hash) {
    return buckets + 8L * ((hash ^ hash >>> 16) & (BUCKET_COUNT - 1));
  }
}
