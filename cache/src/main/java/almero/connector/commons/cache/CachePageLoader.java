package almero.connector.commons.cache;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * The pages of a cache seen as bytes: page 0 holds the {@link HeaderPage}, the tables are appended after it.
 */
final class CachePageLoader {

  private final PageLoader loader;
  private long end;

  private CachePageLoader(PageLoader loader) {
    this.loader = loader;
  }

  static CachePageLoader of(@NotNull PageLoader loader) {
    return new CachePageLoader(loader);
  }

  /**
   * Empty the cache and create its header page.
   */
  void startLoading() {
    loader.startLoading();
    end = 0;
    append(new byte[Page.SIZE]);
  }

  void stopLoading() {
    loader.stopLoading();
  }

  boolean hasPage(int pageNumber) {
    return loader.hasPage(pageNumber);
  }

  void close() {
    loader.close();
  }

  @NotNull
  HeaderPage headerPage() {
    return new HeaderPage(this);
  }

  /**
   * @return the position of the bytes, written after the last ones.
   */
  long append(byte @NotNull [] bytes) {
    long position = end;
    write(position, bytes);
    end += bytes.length;
    return position;
  }

  byte[] read(long position, int length) {
    byte[] bytes = new byte[length];
    copy(position, bytes, false);
    return bytes;
  }

  void write(long position, byte @NotNull [] bytes) {
    copy(position, bytes, true);
  }

  long readLong(long position) {
    return ByteBuffer.wrap(read(position, 8)).getLong();
  }

  void writeLong(long position, long value) {
    write(position, ByteBuffer.allocate(8).putLong(value).array());
  }

  // Borrow one page at a time, creating the pages written past the last one.
  private void copy(long position, byte[] bytes, boolean write) {
    for (int offset = 0, length; offset < bytes.length; offset += length, position += length) {
      int number = (int) (position / Page.SIZE);
      int at = (int) (position % Page.SIZE);
      length = Math.min(bytes.length - offset, Page.SIZE - at);
      Page page = write && !loader.hasPage(number) ? loader.newPage() : loader.page(number);
      try {
        page.copy(at, bytes, offset, length, write);
      } finally {
        loader.release(page);
      }
    }
  }
}
