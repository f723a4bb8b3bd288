package almero.connector.commons.cache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/** Adds the entries of one table while the cache loads. */
public final class ZeeCacheTableWriter {

  private final CachePageLoader loader;
  final TableDesc desc;

  ZeeCacheTableWriter(@NotNull CachePageLoader loader) {
    this.loader = loader;
    desc = new TableDesc(loader.append(new byte[TableDesc.BUCKET_COUNT * 8]));
  }

  /**
   * Add an entry; a later entry with the same key hides this one from {@link ZeeCacheTable#get}.
   */
  public void add(@NotNull String key, byte @NotNull [] bytes) {
    byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
    long bucket = desc.bucket(key.hashCode());
    // entry: previous entry of the bucket, key hash, key length, value length, key, value
    long position = loader.append(ByteBuffer.allocate(ZeeCacheTable.ENTRY_HEAD).putLong(loader.readLong(bucket))
        .putInt(key.hashCode()).putInt(keyBytes.length).putInt(bytes.length).array());
    loader.append(keyBytes);
    loader.append(bytes);
    loader.writeLong(bucket, position);
  }
}
