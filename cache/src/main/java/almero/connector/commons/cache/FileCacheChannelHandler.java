/*
 * Opens and holds one FileChannel on the cache file for a FilePageLoader, picks its open options
 * from the loader's read-only flag, and hands pages to it for reading or writing. The channel is
 * opened lazily on the first read or save and kept until closeChannel. The loader closes it when
 * it switches between read and load states, so the next access reopens it with the options for the
 * new state. The page count comes from the file size, not from the channel.
 */
package almero.connector.commons.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCacheChannelHandler {

  private static final Logger log = LoggerFactory.getLogger(FileCacheChannelHandler.class);

  private final FilePageLoader loader;

  private final Path path;

  private FileChannel channel;

  public FileCacheChannelHandler(FilePageLoader loader, Path path) {
    this.loader = loader;
    this.path = path;
  }

  /**
   * The options follow the loader's state at first use. In load mode the file is created if
   * missing and truncated, so earlier content is dropped. In read mode only READ is used, so a
   * missing file makes the open fail with an UncheckedIOException.
   */
  private FileChannel channel() {
    if (channel == null) {
      final Set<OpenOption> options = new HashSet<>();
      options.add(StandardOpenOption.READ);
      if (!loader.readOnly()) {
        options.add(StandardOpenOption.WRITE);
        options.add(StandardOpenOption.CREATE);
        options.add(StandardOpenOption.TRUNCATE_EXISTING);
      }

      try {
        channel = FileChannel.open(path, options);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return channel;
  }

  /**
   * @return the number of pages in the cache file.
   */
  int loadPageCount() {
    try {
      // A missing file counts as zero pages; otherwise Page.count turns the byte size into a page
      // count.
      return Files.exists(path) ? Page.count(Files.size(path)) : 0;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  void closeChannel() {
    if (channel != null) {
      try {
        channel.close();
        // Cleared only after a successful close, so a failing close leaves the field set.
        channel = null;
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  void save(Page page) {
    // In read-only mode the change stays in memory and is only logged.
    if (!loader.readOnly()) {
      page.write(channel());
    } else {
      log.warn("Page {} modified when the page loader is in read only mode, modifications will be discarded.", page.number());
    }
  }

  void read(Page page) {
    page.read(channel());
  }
}
