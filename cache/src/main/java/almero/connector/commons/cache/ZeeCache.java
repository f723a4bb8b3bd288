/*
 * Opens caches that are either backed by a file and shared per path, or held in memory and filled
 * by a loader. File caches are tracked in a static map keyed by the path string, where each entry
 * holds a lock, a user count and the shared instance. A second open of the same path reuses the
 * page loader, and if a reload is required it waits until the other users close before reloading
 * in place. Whether to reload is decided from a forced reload, the header's validity, the format
 * version, the application version and the file's age. Tables are reached through a lazily built
 * root table whose entries describe each table.
 */
package almero.connector.commons.cache;

import java.io.Closeable;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ZeeCache implements Closeable {

    /**
     * Written into the header on every load; a file whose header carries a different value is
     * reloaded.
     */
    private static final int VERSION = 2;
    /**
     * Total waiting budget for the reload path: waitNotUsed returns the remaining nanoseconds, so
     * one budget is shared across repeated waits.
     */
    private static final Duration RELOAD_TIMEOUT = Duration.ofHours(6);
    private static final Logger log = LoggerFactory.getLogger(ZeeCache.class);
    /**
     * One CacheUsage per path string; close only clears the usage's cache field, so the entry
     * stays and is reused by the next open of that path.
     */
    private static final ConcurrentHashMap<String, CacheUsage> cacheCache = new ConcurrentHashMap<>();

    /**
     * The path string for file caches and null for memory caches; close uses it to find the shared
     * usage.
     */
    @Nullable private final String name;
    @NotNull
    private final CachePageLoader pageLoader;
    /**
     * Built lazily by rootTable() and reset to null when a shared cache is reloaded, so the next
     * lookup rereads the header.
     */
    @Nullable
    private ZeeCacheTable rootTable;

    private ZeeCache(@Nullable String name, @NotNull CachePageLoader pageLoader) {
        this.name = name;
        this.pageLoader = pageLoader;
    }


    /**
     * Create a cache using the given configuration and path
     *
     * @param config         the cache configuration
     * @param shouldReload tells if the cache needs to be reloaded or not
     * @param cacheLoader    implementation that load entry in cache
     *
     * @return a new cache
     */
    public static ZeeCache of(int applicationVersion, @NotNull ZeeCacheConfig config,
                              @Nullable CacheReload shouldReload, @Nullable ZeeCacheLoader cacheLoader) {

        var path = config.path();
        // A null path selects a memory cache, in which case memPageCount, timeToLive and
        // shouldReload are not used.
        if (path != null)
            return file(applicationVersion, path, config.memPageCount(), config.timeToLive(), shouldReload, cacheLoader);
        else {
            return memory(applicationVersion, cacheLoader);
        }
    }

    /**
     * Create a cache using the given configuration and path
     *
     * @param config         the cache configuration
     * @param cacheLoader    implementation that load entry in cache
     *
     * @return a new cache
     */
    public static ZeeCache of(int applicationVersion, @NotNull ZeeCacheConfig config, @Nullable ZeeCacheLoader cacheLoader) {
        // With noReload, a reload happens only when the header checks in shouldReload call for
        // one.
        return of(applicationVersion, config, CacheReload.noReload(), cacheLoader);
    }

    private static ZeeCache file(int applicationVersion, Path path, int memPageCount, Duration timeToLive, CacheReload forceReload, ZeeCacheLoader cacheLoader) {
        Objects.requireNonNull(path);

        // A time to live without a loader would leave an expired file with no way to refill it.
        if (timeToLive != null && cacheLoader == null)
            throw new InvalidCacheConfigException("A cache loader should be defined when a time to live is set.");

        var cacheName = path.toString();
        // Every opener of the same path gets the same CacheUsage, so its lock serializes opening,
        // reloading and closing of that file.
        var usage = cacheCache.computeIfAbsent(cacheName, s -> new CacheUsage());

        usage.lock.lock();
        try {
            final ZeeCache cache;
            // No live shared instance (first open, or the last user has closed): open the file and
            // load it if needed.
            if (usage.cache == null) {
                final CachePageLoader pageLoader = CachePageLoader.of(PageLoader.open(path, memPageCount));
                // shouldReload may close the page loader and throw on a bad header, or on a
                // missing file when there is no loader.
                CacheReload reload = shouldReload(pageLoader, applicationVersion, timeToLive, forceReload, cacheLoader);
                loadCache(reload, pageLoader, applicationVersion, cacheLoader);
                cache = new ZeeCache(cacheName, pageLoader);
                usage.cache = cache;
            } else {
                // The existing page loader is reused, and reloading it overwrites pages that
                // current users read, hence the wait below.
                var pageLoader = usage.cache.pageLoader;
                CacheReload reload = shouldReload(pageLoader, applicationVersion, timeToLive, forceReload, cacheLoader);
                log.debug("zeecache_should_reload_existing_cache cache='{}' cause='{}'", cacheName, reload.cause());
                long timeout = RELOAD_TIMEOUT.toNanos();
                // awaitNanos releases usage.lock so that closes can proceed; after each wake-up
                // the decision is recomputed, because another opener may have reloaded meanwhile,
                // so the header now matches and, unless the reload was forced, none is needed.
                while (reload.needed() && usage.used()) {
                    timeout = usage.waitNotUsed(timeout);
                    reload = shouldReload(pageLoader, applicationVersion, timeToLive, forceReload, cacheLoader);
                }
                loadCache(reload, pageLoader, applicationVersion, cacheLoader);
                cache = usage.cache;
                // The reload wrote a new root descriptor, so the cached root table must be
                // dropped.
                if (reload.needed())
                    cache.rootTable = null;
            }
            // Each successful open counts as one user and must be matched by one close.
            usage.use();
            return cache;
        } catch (InterruptedException e) {
            // Only waitNotUsed can be interrupted here; the interruption is rethrown unchecked.
            throw new InterruptedCacheException("Interrupted while waiting to reload the cache", e);
        }
        finally {
            usage.lock.unlock();
        }
    }

    /**
     * Create a cache backed by the given file
     *
     * @param path        the path to the cache file
     *
     * @return a new cache
     */
    public static ZeeCache file(int applicationVersion, @NotNull Path path) {
        // With no time to live and no loader, the file must already exist with a valid header,
        // otherwise shouldReload throws.
        return file(applicationVersion, path, FilePageLoader.DEFAULT_MEM_PAGE_COUNT, null, CacheReload.noReload(), null);

    }

    /**
     * Create an in-memory cache filled by the given cache loader
     *
     * @return a new cache
     */
    public static ZeeCache memory(int applicationVersion, ZeeCacheLoader cacheLoader) {
        if (cacheLoader == null)
            throw new InvalidCacheConfigException("A cache loader should be defined for memory cache.");

        // Memory caches are always loaded at creation and are not registered in cacheCache, so
        // close shuts their page loader directly.
        final CachePageLoader pageLoader = CachePageLoader.of(PageLoader.memory());
        loadCache(CacheReload.reload("memory cache should be reload"), pageLoader, applicationVersion, cacheLoader);
        return new ZeeCache(null, pageLoader);
    }

    private static CacheReload shouldReload(CachePageLoader pageLoader,
                                            int appVersion,
                                            @Nullable Duration timeToLive,
                                            @Nullable CacheReload shouldReload,
                                            @Nullable ZeeCacheLoader cacheLoader) {
        // See if the external function force the cache to reload of not
        if (shouldReload != null && shouldReload.needed()) {
            // A forced reload skips every header check, even on an invalid file.
            return shouldReload;
        }

        // If the file exist and valid
        if (pageLoader.hasPage(0)) {

            final HeaderPage headerPage = pageLoader.headerPage();

            // Ensure it is a cache header
            if (!headerPage.isCacheHeader()) {
                // The page loader is closed before throwing because the caller never receives a
                // cache to close.
                pageLoader.close();
                throw new InvalidCacheException("Invalid cache file header");
            }

            // Look if the version changed
            int fileVersion = headerPage.version();
            if (fileVersion != VERSION) {
                return CacheReload.reload("cache version changed");
            }

            // Look if the application version is not changed
            final int fileApplicationVersion = headerPage.applicationVersion();
            // An appVersion of 0 disables this check; for example, with 5 stored in the file,
            // passing 0 keeps the file while passing 6 reloads it.
            if (fileApplicationVersion != appVersion && appVersion != 0) {
                return CacheReload.reload("application version changed");
            }

            // Look if the cached file is not too old
            final Instant fileDate = headerPage.cacheDate();
            // For example, a file stamped 10:00 with a 2-hour time to live counts as expired at
            // 12:01.
            if (timeToLive != null && Instant.now().isAfter(fileDate.plus(timeToLive))) {
                return CacheReload.reload("cache expired");
            }

            return CacheReload.noReload();
        }
        // The file don't exist, we signal it but only if we are able to get the data some other way (cacheLoader)
        else if (cacheLoader != null) {
            return CacheReload.reload("Cache file doesn't exist or is empty");
        } else {
            pageLoader.close();
            throw new InvalidCacheException("File doesn't exist and no cacheLoader was provided");
        }
    }

    /**
     * Does nothing unless a reload is needed; cacheLoader is only dereferenced in that case.
     */
    private static void loadCache(CacheReload reload, CachePageLoader pageLoader,
                                  int applicationVersion,
                                  ZeeCacheLoader cacheLoader) {
        if (reload.needed()) {
            log.info("zeecache_load_cache_start cause='{}'", reload.cause());
            pageLoader.startLoading();
            final HeaderPage headerPage = pageLoader.headerPage();
            // Stamps the format version, application version and current time that shouldReload
            // later compares against.
            headerPage.init(VERSION, applicationVersion, Instant.now());

            ZeeCacheWriter cacheWriter = new ZeeCacheWriter(pageLoader, headerPage);
            cacheLoader.load(cacheWriter);
            // The writer is closed before stopLoading ends the loading phase.
            cacheWriter.close();

            pageLoader.stopLoading();
            log.info("zeecache_load_cache_success");
        }
    }

    /**
     * Return a cache table
     *
     * @param name the table name
     * @return the cache table or {@code null} if it doesn't exist
     */

    @Nullable
    public ZeeCacheTable getTable(String name) {

        // The root table maps table names to serialized TableDesc values.
        var value = rootTable().get(name);
        if (value == null)
            return null;

        var tableDesc = TableDesc.read(value);
        return ZeeCacheTable.of(name, pageLoader, tableDesc);
    }

    /**
     * Return an iterator for the existing tables in the cache
     *
     * @return an iterator of all the tables in this cache
     */
    @NotNull
    public Iterator<ZeeCacheTable> tableIterator() {

        // Root entries are turned into tables one at a time as the iterator advances.
        return new TableIterator(rootTable().iterator());
    }

    /**
     * The root descriptor is read from the header once per instance, or again after a reload
     * clears the field.
     */
    private ZeeCacheTable rootTable() {
        if (rootTable == null) {
            final HeaderPage headerPage = pageLoader.headerPage();
            final TableDesc tableDesc = headerPage.rootTable();
            rootTable = ZeeCacheTable.of("", pageLoader, tableDesc);
        }
        return rootTable;
    }

    @Override
    public void close() {

        // Close the pageLoader if not owned by a shared instance of the cache
        CacheUsage usage = name != null ? cacheCache.get(name) : null;
        if (usage != null) {
            usage.lock.lock();
            try {
                // This instance is no longer the registered one (its slot was cleared or
                // replaced), so its page loader is closed directly.
                if (usage.cache != this) {
                    pageLoader.close();
                } else if (usage.release()) {
                    pageLoader.close();
                    usage.cache = null;
                }

            }
            finally {
                usage.lock.unlock();
            }
        } else {
            pageLoader.close();
        }
    }

    /**
     * Wraps the root table's iterator, building each table from an entry's key string and
     * serialized descriptor.
     */
    private final class TableIterator implements Iterator<ZeeCacheTable> {

        private final Iterator<CacheEntry> iterator;

        TableIterator(Iterator<CacheEntry> iterator) {

            this.iterator = iterator;
        }

        @Override
        public boolean hasNext() {

            return iterator.hasNext();
        }

        @Override
        public ZeeCacheTable next() {
            var next = iterator.next();
            var tableDesc = TableDesc.read(next.value());
            return ZeeCacheTable.of(next.key().stringValue(), pageLoader, tableDesc);
        }
    }

    /**
     * All fields are guarded by lock: using counts open handles and waiting counts openers blocked
     * in waitNotUsed.
     */
    private static final class CacheUsage {

        private static final Logger log = LoggerFactory.getLogger(CacheUsage.class);

        final Lock lock = new ReentrantLock();
        final Condition notUsed = lock.newCondition();
        int using;
        int waiting;
        ZeeCache cache;

        void use() {
            // cache must be set before use() is called, because this log line dereferences it.
            log.debug("zeecache_use cache='{}' using='{}' waiting='{}'", cache.name, using, waiting);
            using++;
        }

        boolean used() {
            return using > 0;
        }

        /**
         * Returns the remaining nanoseconds so the caller can carry the budget across waits; the
         * finally keeps waiting accurate even when interrupted.
         */
        long waitNotUsed(long nanos) throws InterruptedException {
            log.debug("zeecache_start_waiting_not_used cache='{}' delay='{}'", cache.name, nanos);
            waiting++;
            try {
                nanos = notUsed.awaitNanos(nanos);
            } finally {
                waiting--;
            }
            log.debug("zeecache_stop_waiting_not_used cache='{}' remaining='{}'", cache.name, nanos);
            return nanos;
        }

        boolean release() {

            log.debug("zeecache_release cache='{}' using='{}' waiting='{}'", cache.name, using, waiting);
            // When this drops using to 0, waiting openers are woken rather than the file being
            // closed, and each of them rechecks the reload under the lock.
            --using;
            if (!used()) {
                if (waiting == 0) {
                    log.debug("zeecache_release_not_used_no_wait cache='{}' ", cache.name);
                    return true;
                }
                else {
                    log.debug("zeecache_release_not_used_signal cache='{}' waiting='{}'", cache.name, waiting);
                    notUsed.signalAll();
                }
            } else {
                log.debug("zeecache_release_used cache='{}' using='{}' waiting='{}'", cache.name, using, waiting);
            }
            return false;
        }
    }
}
