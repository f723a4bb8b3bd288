/*
 * Looks up and iterates the entries that ZeeCacheTableWriter appended, reading each entry head and
 * its bytes from the loader on demand. A key's String hash picks the bucket, whose slot holds the
 * newest entry's position. Entries chain back through their first long to older ones, and position
 * 0 ends a chain because it lies in the header page.
 */
package almero.connector.commons.cache;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A table of a cache: values by key, read from the pages as they are needed. */
public final class ZeeCacheTable implements Iterable<CacheEntry> {

  /**
   * Entry head layout: previous entry position long at 0, key hash int at 8, key length int at 12,
   * value length int at 16; the key bytes and then the value bytes follow.
   */
  static final int ENTRY_HEAD = 20;

  @NotNull private final CachePageLoader loader;
  @NotNull private final TableDesc desc;

  private ZeeCacheTable(@NotNull CachePageLoader loader, @NotNull TableDesc desc) {
    this.loader = loader;
    this.desc = desc;
  }

  static ZeeCacheTable of(@NotNull String name, @NotNull CachePageLoader loader, @NotNull TableDesc desc) {
    return new ZeeCacheTable(loader, desc);
  }

  /**
   * @return the value last added with that key, or {@code null}.
   */
  @Nullable
  public CacheData get(@NotNull String key) {
    byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
    for (long position = loader.readLong(desc.bucket(key.hashCode())); position != 0; ) {
      ByteBuffer head = ByteBuffer.wrap(loader.read(position, ENTRY_HEAD));
      // Hash and length are compared first, so key bytes are read only for likely matches; since
      // chains run newest first, the newest entry with the key wins.
      if (head.getInt(8) == key.hashCode() && head.getInt(12) == keyBytes.length
          && Arrays.equals(keyBytes, loader.read(position + ENTRY_HEAD, keyBytes.length))) {
        return new CacheData(loader.read(position + ENTRY_HEAD + keyBytes.length, head.getInt(16)));
      }
      position = head.getLong(0);
    }
    return null;
  }

  /**
   * @return the entries, bucket by bucket.
   */
  @NotNull
  @Override
  public Iterator<CacheEntry> iterator() {
    return new Iterator<>() {
      private int bucket;
      private long position = skipEmpty(0);

      // the given entry, else the first one of the next non-empty bucket, else 0
      private long skipEmpty(long position) {
        // The bucket counter advances after its slot is read, so a chain ending inside bucket 5
        // resumes at bucket 6; if every remaining bucket is empty the result is 0.
        while (position == 0 && bucket < TableDesc.BUCKET_COUNT) {
          position = loader.readLong(desc.buckets() + 8L * bucket++);
        }
        return position;
      }

      @Override
      public boolean hasNext() {
        return position != 0;
      }

      @Override
      public CacheEntry next() {
        if (position == 0) {
          throw new NoSuchElementException();
        }
        ByteBuffer head = ByteBuffer.wrap(loader.read(position, ENTRY_HEAD));
        int keyLength = head.getInt(12);
        CacheEntry entry = new CacheEntry(new CacheData(loader.read(position + ENTRY_HEAD, keyLength)),
            new CacheData(loader.read(position + ENTRY_HEAD + keyLength, head.getInt(16))));
        position = skipEmpty(head.getLong(0));
        return entry;
      }
    };
  }
}
