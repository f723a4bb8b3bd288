/*
 * Keeps every page in a growing in-memory list of Page buffers, where the page number is the list
 * index and nothing goes to disk. Buffers are added in blocks of INIT_MEM_PAGE_COUNT, each block
 * one direct ByteBuffer sliced into pages. Unlike the file loader it takes no lock and release
 * does nothing. startLoading discards old content by restarting the count rather than freeing
 * memory.
 */
package almero.connector.commons.cache;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This page loader keeps all the pages in memory.
 */
class MemoryPageLoader implements PageLoader {

  private static final Logger log = LoggerFactory.getLogger(MemoryPageLoader.class);
  private static final int INIT_MEM_PAGE_COUNT = 2048;
  /**
   * newPage logs one warning at this page count, half of the hard limit.
   */
  private static final int WARN_MEM_PAGE_COUNT = 131072;
  /**
   * Once the count reaches this limit, newPage refuses further pages.
   */
  private static final int MAX_MEM_PAGE_COUNT = 262144;
  public static final int MEGABYTE = 1024 * 1024;

  private final List<Page> memPages = new ArrayList<>();
  private int pageCount;
  private PageLoaderState state = PageLoaderState.READ;

  public MemoryPageLoader() {
    addPages();
  }

  //** API **//

  @Override
  public void close() {
    // Only the state changes; the buffers are kept.
    state = PageLoaderState.CLOSED;
  }

  @Override
  public boolean readOnly() {
    // Returns false when closed instead of throwing.
    return state == PageLoaderState.READ;
  }

  private void addPages() {
    ByteBuffer buffer = ByteBuffer.allocateDirect(INIT_MEM_PAGE_COUNT * Page.SIZE);
    for (int i = 0; i < INIT_MEM_PAGE_COUNT; i++) {
      buffer.limit((i + 1) * Page.SIZE);
      buffer.position(i * Page.SIZE);
      memPages.add(Page.of(this, buffer.slice()));
    }
  }

  @Override
  public void startLoading() {
    // Existing buffers are kept and marked FREE, and the count restarts at zero, so newPage reuses
    // them from index 0.
    state = PageLoaderState.LOAD;
    pageCount = 0;
    for (Page page : memPages) {
      page.setState(PageState.FREE);
    }
  }

  @Override
  public void stopLoading() {
    state = PageLoaderState.READ;
  }

  @Override
  public boolean hasPage(int pageNumber) {
    return pageNumber < pageCount;
  }

  @Override
  public Page newPage() {
    if (state == PageLoaderState.CLOSED) {
      throw cacheIsClosed();
    }
    if (state == PageLoaderState.READ) {
      throw new ReadOnlyPageException("Cannot create new pages in readonly mode");
    }
    if (pageCount >= MAX_MEM_PAGE_COUNT) {
      throw new ResourceExhaustedException("Memory cache cannot be bigger than 1GB.");
    } else if (pageCount == WARN_MEM_PAGE_COUNT) {
      log.warn("Many pages for an in memory cache consider using a file cache instead cache_size='{} MB'", (pageCount + 1L) * Page.SIZE / MEGABYTE);
    }
    int pageNumber = pageCount++;
    // Numbers are handed out in order, so a new number is at most the list size and one added
    // block always covers it.
    if (pageNumber >= memPages.size()) {
      addPages();
    }
    Page page = memPages.get(pageNumber);
    page.setNumber(pageNumber);
    page.setState(PageState.LOADED);
    return page;
  }

  @Override
  public Page page(int pageNumber) {
    if (state == PageLoaderState.CLOSED) {
      throw cacheIsClosed();
    }
    // There is no caching or borrowing here, so the same buffer is returned on every call while
    // the loader is not closed.
    if (pageNumber >= pageCount) {
      throw new InvalidPageException("The page " + pageNumber + " doesn't exist.");
    }
    return memPages.get(pageNumber);
  }

  @Override
  public void release(Page page) {
    // Nothing to do
  }

  @NotNull
  private static InvalidCacheStateException cacheIsClosed() {
    return new InvalidCacheStateException("Memory Cache is closed");
  }

}
