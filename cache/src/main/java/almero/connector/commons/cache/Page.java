package almero.connector.commons.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A page of the cache: {@link #SIZE} bytes over its slice of the page loader's buffer, stored at
 * {@code number * SIZE} in the cache file.
 */
final class Page {

  static final int SIZE = 4096;
  private static final byte[] ZEROS = new byte[SIZE];

  private final ByteBuffer buffer;
  private int number;
  private PageState state = PageState.FREE;
  private int borrowers;
  @Nullable
  private Page nextFree;
  @Nullable
  private Page previousFree;

  private Page(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  static Page of(@NotNull PageLoader loader, @NotNull ByteBuffer buffer) {
    return new Page(buffer);
  }

  /**
   * @return the number of pages in a file of that size, a last partial page included.
   */
  static int count(long fileSize) {
    return (int) ((fileSize + SIZE - 1) / SIZE);
  }

  int number() {
    return number;
  }

  void setNumber(int number) {
    this.number = number;
  }

  PageState state() {
    return state;
  }

  void setState(PageState state) {
    this.state = state;
  }

  void borrow() {
    borrowers++;
  }

  /**
   * @return true when the last borrower lets the page go.
   */
  boolean release() {
    return --borrowers == 0;
  }

  boolean isBorrowed() {
    return borrowers > 0;
  }

  @Nullable
  Page nextFree() {
    return nextFree;
  }

  void setNextFree(@Nullable Page page) {
    nextFree = page;
  }

  @Nullable
  Page previousFree() {
    return previousFree;
  }

  void setPreviousFree(@Nullable Page page) {
    previousFree = page;
  }

  void clear() {
    buffer.put(0, ZEROS);
  }

  void reset() {
    clear();
    state = PageState.FREE;
  }

  /**
   * Copy {@code length} bytes between {@code bytes} and this page at {@code at}; writing marks the page MODIFIED.
   */
  void copy(int at, byte[] bytes, int offset, int length, boolean write) {
    if (write) {
      buffer.put(at, bytes, offset, length);
      state = PageState.MODIFIED;
    } else {
      buffer.get(at, bytes, offset, length);
    }
  }

  void read(@NotNull FileChannel channel) {
    transfer(channel, false);
  }

  void write(@NotNull FileChannel channel) {
    transfer(channel, true);
  }

  private void transfer(FileChannel channel, boolean write) {
    buffer.clear();
    long start = (long) number * SIZE;
    try {
      while (buffer.hasRemaining()) {
        long at = start + buffer.position();
        if ((write ? channel.write(buffer, at) : channel.read(buffer, at)) < 0) {
          break; // end of file: the rest of the page stays zero
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
