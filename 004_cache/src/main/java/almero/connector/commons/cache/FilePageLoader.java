/*
 * Keeps a fixed pool of in-memory pages over a file, handing them out by page number and reading
 * or writing them through the channel handler. Pages that no caller holds sit on a doubly linked
 * free list: release appends at the tail and reuse takes from the head, and a modified page is
 * saved before its buffer is reused for another number. The loader switches between READ, where
 * only existing pages are served, and LOAD, where newPage appends pages and stopLoading saves all
 * modified ones. Every public method holds the single lock, which guards the free list, the number
 * map and the page count shared by all of them.
 */
package almero.connector.commons.cache;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

class FilePageLoader implements PageLoader, Closeable {
    /** The default number of pages the cache will hold in memory */
    public static final int DEFAULT_MEM_PAGE_COUNT = 2048;

    /**
     * Total time nextFreePage waits for a released page before failing.
     */
    private static final Duration PAGE_TIMEOUT = Duration.ofMinutes(10L);

    /**
     * Number of pages read from the file in READ, or appended so far in LOAD; any number below it
     * counts as existing.
     */
    private int pageCount;
    private PageLoaderState state;

    private final FileCacheChannelHandler channelHandler;
    private final Page[] memPages;
    /**
     * Page number to the in-memory page holding it, including idle pages on the free list, so
     * page() can take them back without reading the file again.
     */
    private final Map<Integer, Page> memPagesByNumber;

    /**
     * Head and tail of the free list; both are null when every page is borrowed.
     */
    private Page firstFree;
    private Page lastFree;

    private final Lock lock = new ReentrantLock();
    private final Condition morePages = lock.newCondition();

    FilePageLoader(Path path, int memPageCount, boolean directAllocation) {
        this.state = PageLoaderState.READ;

        this.channelHandler =  new FileCacheChannelHandler(this, path);
        this.memPages =  new Page[memPageCount];
        // A capacity of twice the page count keeps the map under its load factor, so holding one
        // entry per memory page never triggers a rehash.
        this.memPagesByNumber = new HashMap<>(2 * memPageCount);

        pageCount = channelHandler.loadPageCount();
        // The pages must exist before the free list links them; memPageCount must be at least one,
        // since the list starts from memPages[0].
        createPages(memPageCount, directAllocation);
        createFreePageList(memPageCount);
    }

    private void initPageCount(){
        switch (state) {
            case READ:
                pageCount = channelHandler.loadPageCount();
                break;
            case LOAD:
                pageCount = 0;
                break;
            case CLOSED:
                throw cacheIsClosed();
            default:
        }
    }

    private void createPages(int memPageCount, boolean directAllocation) {
        final ByteBuffer buffer;
        if (directAllocation) {
            buffer = ByteBuffer.allocateDirect(memPageCount * Page.SIZE);
        } else {
            buffer = ByteBuffer.allocate(memPageCount * Page.SIZE);
        }

        for (int i = 0; i < memPageCount; i++) {
            // Each page is a slice sharing the single buffer, e.g. page 2 covers bytes 2*Page.SIZE
            // up to 3*Page.SIZE; the limit is raised before the position moves, so the position
            // never passes the limit.
            buffer.limit((i + 1) * Page.SIZE);
            buffer.position(i * Page.SIZE);
            memPages[i] = Page.of(this, buffer.slice());
        }
    }

    private void createFreePageList(int memPageCount) {
        Page previousPage = memPages[0];
        firstFree = previousPage;
        for (int i = 1; i < memPageCount; i++) {
            Page page = memPages[i];
            previousPage.setNextFree(page);
            page.setPreviousFree(previousPage);
            previousPage = page;
        }
        previousPage.setNextFree(null);
        lastFree = previousPage;
    }

    /** {@inheritDoc} */
    @Override
    public void startLoading() {
        lock.lock();
        try {
            switch (state) {
                case READ:
                    // Cached contents are dropped because loading rebuilds the file from page 0,
                    // as initPageCount sets the count to zero in LOAD.
                    for (Page page : memPages) {
                        page.reset();
                    }
                    memPagesByNumber.clear();
                    channelHandler.closeChannel();
                    state = PageLoaderState.LOAD;
                    initPageCount();
                    break;
                case CLOSED:
                    throw cacheIsClosed();
                default:
            }
        } finally {
            lock.unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void stopLoading() {
        lock.lock();
        try {
            switch (state) {
                case LOAD:
                    // Modified pages are written before the channel closes; back in READ the count
                    // is re-read from the file.
                    saveAll();
                    channelHandler.closeChannel();
                    state = PageLoaderState.READ;
                    initPageCount();
                    break;
                case CLOSED:
                    throw cacheIsClosed();
                default:
            }
        } finally {
            lock.unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        lock.lock();
        try {
            switch (state) {
                case READ:
                    state = PageLoaderState.CLOSED;
                    channelHandler.closeChannel();
                    break;

                case LOAD:
                    // The finally marks the loader closed and closes the channel even if saving
                    // throws; a second close falls to the default branch and does nothing.
                    try {
                        saveAll();
                    } finally {
                        state = PageLoaderState.CLOSED;
                        channelHandler.closeChannel();
                    }
                    break;

                default:
            }
        } finally {
            lock.unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean readOnly() {
        lock.lock();
        try {
            if (state == PageLoaderState.CLOSED) throw cacheIsClosed();
            return state == PageLoaderState.READ;
        } finally {
            lock.unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasPage(int pageNumber) {
        lock.lock();
        try {
            return pageNumber < pageCount;
        } finally {
            lock.unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public Page newPage() {
        lock.lock();
        try {
            if (state != PageLoaderState.LOAD) {
                throw new ReadOnlyPageException("Cannot create new pages in readonly mode");
            }
            // Post-increment gives the new page the current count, e.g. count 5 yields page 5 and
            // count 6; once the count has wrapped past Integer.MAX_VALUE the number is negative
            // and the call fails.
            int pageNumber = pageCount++;
            if (pageNumber < 0) {
                throw new ResourceExhaustedException("Can't have more that 2147483647 pages");
            }
            Page page = nextFreePage(pageNumber);
            page.setState(PageState.LOADED);
            memPagesByNumber.put(pageNumber, page);
            return page;
        } catch (InterruptedException e) {
            throw new InterruptedCacheException("Interrupted while taking a free page", e);
        } finally {
            lock.unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public Page page(int pageNumber) {
        lock.lock();
        try {
            try {

                Page page = memPagesByNumber.get(pageNumber);

                if (page == null) {
                    // Checked before taking a free page, so an invalid number never evicts a
                    // cached one.
                    if (pageNumber >= pageCount) {
                        throw new InvalidPageException("The page " + pageNumber + " doesn't exist.");
                    }
                    page = nextFreePage(pageNumber);
                    try {
                        channelHandler.read(page);
                    } catch (RuntimeException e) {
                        // On a failed read the page, already detached from its old number, goes
                        // back through release so the pool does not shrink.
                        page.reset();
                        release(page);
                        throw e;
                    }
                    page.setState(PageState.LOADED);
                    memPagesByNumber.put(pageNumber, page);
                } else {
                    // An idle cached page is still linked in the free list; it is unlinked from
                    // whichever position it holds (sole entry, tail, head or middle) so
                    // nextFreePage cannot reuse it while it is lent out.
                    if (!page.isBorrowed()) {
                        if (page == lastFree && page == firstFree) {
                            lastFree = null;
                            firstFree = null;
                        } else if (page == lastFree) {
                            lastFree = page.previousFree();
                            lastFree.setNextFree(null);
                        } else if (page == firstFree) {
                            firstFree = page.nextFree();
                            firstFree.setPreviousFree(null);
                        } else {
                            page.previousFree().setNextFree(page.nextFree());
                            page.nextFree().setPreviousFree(page.previousFree());
                        }

                        page.setNextFree(null);
                        page.setPreviousFree(null);
                    }
                    // A page already borrowed is handed out again without touching the free list.
                    page.borrow();
                }

                return page;

            } catch (InterruptedException e) {
                throw new InterruptedCacheException("Interrupted while waiting for a free page", e);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Caller must hold the lock. awaitNanos returns the time left, so wakeups from release do not
     * restart the ten-minute budget.
     */
    private Page nextFreePage(int pageNumber) throws InterruptedException {
        long pageTimeout = PAGE_TIMEOUT.toNanos();
        while (firstFree  == null){
            if (pageTimeout <= 0L) {
                throw new CacheTimeoutException("Timeout when waiting for page " + pageNumber + " for 10 minutes");
            }
            pageTimeout = morePages.awaitNanos(pageTimeout);
        }

        Page page = firstFree;
        firstFree = page.nextFree();
        if (firstFree != null) {
            firstFree.setPreviousFree(null);
        } else {
            lastFree = null;
        }

        // A MODIFIED page is saved before its content is cleared; a LOADED one is only unmapped
        // and cleared; a FREE page has no data or mapping and is just numbered.
        switch (page.state()) {
            case MODIFIED:
                channelHandler.save(page);
                memPagesByNumber.remove(page.number());
                page.clear();
                page.setNumber(pageNumber);
                break;
            case LOADED:
                memPagesByNumber.remove(page.number());
                page.clear();
                page.setNumber(pageNumber);
                break;
            case FREE:
                page.setNumber(pageNumber);
                break;
            default:
        }
        page.setNextFree(null);
        page.setPreviousFree(null);
        page.borrow();

        return page;
    }

    @Override
    public void release(Page page) {
        lock.lock();
        try {
            // Only when page.release() returns true does the page join the tail of the free list;
            // it keeps its number and map entry, and the signal wakes one thread waiting in
            // nextFreePage.
            if (page.release()) {
                if (lastFree != null) {
                    page.setPreviousFree(lastFree);
                    lastFree.setNextFree(page);
                } else {
                    firstFree = page;
                }
                lastFree = page;
                morePages.signal();
            }
        } finally {
            lock.unlock();
        }
    }

    private void saveAll() {
        if (state == PageLoaderState.LOAD) {
            for (Page page : memPages) {
                if (page.state() == PageState.MODIFIED) {
                    channelHandler.save(page);
                    // Marking it LOADED stops a later eviction from writing it a second time.
                    page.setState(PageState.LOADED);
                }
            }
        }
    }

    @NotNull
    static InvalidCacheStateException cacheIsClosed() {
        return new InvalidCacheStateException("File Cache is closed");
    }
}
