package almero.connector.commons.cache;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * This interface provides access to pages.
 * <p>
 * Cache implementation only manages the states of the page.
 * <p>
 * Here are the transitions of the page states:
 * <pre>
 *                        PageLoader.newPage
 * LOADED > clear
 *                        FILE dirty
 * MODIFIED > write
 *                        FILE clean
 * LOADED >
 *                        PageLoader.page
 * LOADED > read
 *                        PageLoader.page
 * LOADED >
 *                        PageLoader.startLoading
 * FREE > reset
 *                        PageLoader.stopLoading
 * MODIFIED > write
 * </pre>
 *
 */
interface PageLoader extends Closeable {

  /**
   * {@link #open(Path, int) open} a cache with a the default maximum number of pages in memory.
   *
   * @param path load a cache from, or create a cache
   * @return a page loader for a file channel.
   */
  static PageLoader open(Path path) {
    return open(path, FilePageLoader.DEFAULT_MEM_PAGE_COUNT);
  }

  /**
   * <p>
   * Resolve and validate the cache directory.
   *
   * @param path          load a cache from, or create a cache
   * @param memPageCount the number of pages in memory for cache operations
   * @return a page loader for a file channel.
   */
  static PageLoader open(Path path, int memPageCount) {
    if (Files.exists(path)) {
      if (!Files.isRegularFile(path)) {
        throw new InvalidCacheConfigException("Cache file " + path + " is not a file");
      }
      if (!Files.isReadable(path)) {
        throw new InvalidCacheConfigException("Can't read cache file " + path);
      }
    } else if (Files.notExists(path)) {
      Path dir = path.toAbsolutePath().getParent();
      if (dir == null) {
        throw new InvalidCacheConfigException("File system root " + path.toAbsolutePath() + " isn't a file");
      }

      if (Files.exists(dir)) {
        if (!Files.isDirectory(dir)) {
          throw new InvalidCacheConfigException("Cache file's parent " + dir + " is not a directory");
        }
        if (!Files.isReadable(dir)) {
          throw new InvalidCacheConfigException("Can't read cache file's directory " + dir);
        }
      } else {
        try {
          Files.createDirectories(dir);
        } catch (IOException e) {
          throw new InvalidCacheConfigException("Can't create cache parent directories '" + dir + "': " + e.getMessage(), e);
        }
      }

    } else {
      throw new InvalidCacheConfigException("The existence of cache file " + path + " can't be detected, may be we have no access to one of it's parent folders.");
    }

    return new FilePageLoader(path, memPageCount);
  }

  /**
   * @return an in memory page loader.
   */
  static PageLoader memory() {
    return new MemoryPageLoader();
  }

  /**
   * Notify the page loader that the cache is being loaded, pages can then be created and modified.
   */
  void startLoading();

  /**
   * Notify the page loader that loading is over, modified pages are saved and the cache becomes read only.
   */
  void stopLoading();

  /**
   * True if the cache is read only, the cache can be modified if it isn't.
   *
   * @return true if the cache is read only.
   */
  boolean readOnly();

  /**
   * @return true if the page exists.
   */
  boolean hasPage(int pageNumber);

  /**
   * @return a new Page.
   */
  Page newPage();

  /**
   * Must only be called if the page exists.
   *
   * @return an existing page.
   */
  Page page(int pageNumber);

  /**
   * Release this page when it isn't used anymore.
   * <p>
   * The user of this page is not allowed to use it anymore.
   */
  void release(Page page);

  //** Helper Methods **//

  /**
   * Apply a function to a page.
   * @param pageNumber the page number
   * @param function its result is returned by this method
   * @param <T> type returned by this method,
   * @return the result of the given function.
   */
  default <T> T applyToPage(int pageNumber, Function<Page, T> function) {
    final Page page = page(pageNumber);
    try {
      return function.apply(page);
    } finally {
      release(page);
    }
  }

  /**
   * Apply a consumer to a page.
   * @param pageNumber the page number
   * @param consumer the consumer applied to the page.
   */
  default void consumePage(int pageNumber, Consumer<Page> consumer) {
    final Page page = page(pageNumber);
    try {
      consumer.accept(page);
    } finally {
      release(page);
    }
  }

  /**
   * Apply an int valued function to a page.
   * @param pageNumber the page number
   * @param function its result is returned by this method
   * @return the int result of the given function.
   */
  default int applyToPageAsInt(int pageNumber, ToIntFunction<Page> function) {
    final Page page = page(pageNumber);
    try {
      return function.applyAsInt(page);
    } finally {
      release(page);
    }
  }

  /**
   * Test a predicate on a page.
   * @param pageNumber the page number
   * @param predicate tested
   * @return the result of the test
   */
  default boolean testPage(int pageNumber, Predicate<Page> predicate) {
    final Page page = page(pageNumber);
    try {
      return predicate.test(page);
    } finally {
      release(page);
    }
  }

  /**
   * Close the page loader and clear the associated resources.
   */
  @Override
  void close();

}
