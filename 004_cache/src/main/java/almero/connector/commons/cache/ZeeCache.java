package almero.connector.commons.cache;

import java.io.Closeable;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A persisted cache with tables. Each table is a key-value store. The cache is an auxiliary file that
 * keeps some data on the disk in order to save memory.
 *
 * <p>The structure of the cache is like : cache » table1 » value1
 */
public final class ZeeCache implements Closeable {
    /** Version of the cache implementation */
    private static final int VERSION = 2;

    private static final Duration RELOAD_TIMEOUT = Duration.ofHours(6);

    private static final Logger log = LoggerFactory.getLogger(ZeeCache.class);

    /**
     * A map of caches by location when multiple instances of the same cache are in use at the same time.
     *
     * <p>In this level, the cache are protected by a lock. Un-registration of uses happen via
     * {@link #close()}.
     */
    private static final ConcurrentHashMap<String, CacheUsage> cacheCache = new ConcurrentHashMap<>();

    // ==========================================================================================
    //                             Instance variables
    // ==========================================================================================

    @Nullable private final String name; // The cache name for disk cache
    @NotNull private final CachePageLoader pageLoader;

    @Nullable private ZeeCacheTable rootTable;

    // ==========================================================================================
    //                                   Cache Stuff
    // ==========================================================================================

    private ZeeCache(@Nullable String name, @NotNull CachePageLoader pageLoader) {
        this.name = name;
        this.pageLoader = pageLoader;
    }

    /**
     * Gets an instance of ZeeCache using the provided config.
     *
     * @param applicationVersion The application version.
     * @param config the cache configuration.
     * @param shouldReload potential reloading cause
     * @param cacheLoader an optional cache loader that will be used to load the cache the first time, and to reload
     *     it.
     * @return An instance of zee cache using the provided configuration.
     */
    public static ZeeCache of(
            int applicationVersion,
            @NotNull ZeeCacheConfig config,
            @Nullable CacheReload shouldReload,
            @Nullable ZeeCacheLoader cacheLoader) {
        final Path path = config.path();
        if (path != null) {
            return file(
                    applicationVersion,
                    path,
                    config.memPageCount(),
                    config.directAllocation(),
                    config.timeToLive(),
                    shouldReload,
                    cacheLoader);
        }

        return memory(applicationVersion, cacheLoader);
    }

    /**
     * Gets an instance of ZeeCache using the provided config.
     *
     * @param applicationVersion The application version.
     * @param config the cache configuration.
     * @param cacheLoader an optional cache loader that will be used to load the cache the first time, and to reload
     *     it.
     * @return An instance of zee cache using the provided configuration.
     */
    public static ZeeCache of(
            int applicationVersion, @NotNull ZeeCacheConfig config, @Nullable ZeeCacheLoader cacheLoader) {
        return of(applicationVersion, config, CacheReload.noReload(), cacheLoader);
    }

    /**
     * Gets an instance of zee cache backed by a disk file.
     *
     * @param applicationVersion the application version to check. An application that use a different version than
     *     the cache version will reload its cache.
     * @param path the path of the cache file.
     * @param memPageCount the number of memory page to keep in memory to keep data.
     * @param directAllocation if true the cache will be allocated using direct memory (off-heap)
     * @param shouldReload if not null and needed the reload is forced according to its reason.
     * @param cacheLoader an optional cache loader that will be used to load the cache the first time, and to reload
     *     it.
     * @return a zee cache backed by a disk file.
     */
    private static ZeeCache file(
            int applicationVersion,
            @NotNull Path path,
            int memPageCount,
            boolean directAllocation,
            Duration timeToLive,
            CacheReload shouldReload,
            ZeeCacheLoader cacheLoader) {
        Objects.requireNonNull(path);
        if (timeToLive != null && cacheLoader == null) {
            throw new InvalidCacheConfigException("A cache loader should be defined when a time to live is set.");
        }

        final String cacheName = path.toString();
        final CacheUsage usage = cacheCache.computeIfAbsent(cacheName, p -> new CacheUsage());
        usage.lock.lock();
        try {
            long timeout = RELOAD_TIMEOUT.toNanos();

            while (usage.used()) {
                if (timeout <= 0L) {
                    throw new TimeoutCacheException("Timeout while waiting to reload the cache");
                }

                final CacheReload reload = shouldReload(
                        usage.cache.pageLoader, applicationVersion, timeToLive, shouldReload, cacheLoader);
                if (!reload.needed()) {
                    log.debug("zeecache_file_reuse_existing_cache cache='{}'", cacheName);
                    usage.use();
                    return usage.cache;
                }
                log.debug(
                        "zeecache_file_should_reload_existing_cache cache='{}' cause='{}'",
                        cacheName,
                        reload.cause());

                timeout = usage.waitReleased(timeout);
            }

            log.debug("zeecache_file_create_new_cache cache='{}'", cacheName);
            final CachePageLoader pageLoader = CachePageLoader.of(PageLoader.open(path, memPageCount, directAllocation));
            try {
                final CacheReload reload =
                        shouldReload(pageLoader, applicationVersion, timeToLive, shouldReload, cacheLoader);
                loadCache(reload, pageLoader, applicationVersion, cacheLoader);

                usage.cache = new ZeeCache(cacheName, pageLoader);
                usage.use();
                return usage.cache;
            } catch (Throwable e) {
                pageLoader.close();
                throw e;
            }
        } catch (InterruptedException e) {
            throw new InterruptedCacheException("Interrupted while waiting to reload the cache",  e);
        } finally {
            usage.lock.unlock();
        }
    }

    /**
     * Gets an instance of zee cache backed by a disk file with default options.
     *
     * @param applicationVersion the application version to check. An application that use a different version than
     *     the cache version will reload its cache.
     * @param path the path of the cache file.
     * @return a zee cache backed by a disk file.
     */
    public static ZeeCache file(int applicationVersion, @NotNull Path path) {
        return file(
                applicationVersion,
                path,
                FilePageLoader.DEFAULT_MEM_PAGE_COUNT,
                true,
                null,
                CacheReload.noReload(),
                null);
    }

    /**
     * Gets an instance of a cache using an in memory page loader.
     *
     * @param applicationVersion the application version.
     * @param cacheLoader an optional cache loader that will be used to load the cache the first time, and to reload
     *     it.
     * @return an in memory cache.
     */
    public static ZeeCache memory(int applicationVersion, ZeeCacheLoader cacheLoader) {
        if (cacheLoader == null) {
            throw new InvalidCacheConfigException("A cache loader should be defined for memory cache.");
        }

        final CachePageLoader pageLoader = CachePageLoader.of(PageLoader.memory());

        loadCache(CacheReload.reload("memory cache should be reload"), pageLoader, applicationVersion, cacheLoader);
        return new ZeeCache(null, pageLoader);
    }

    /**
     * Evaluate if the cache should be reloaded according to its version, application version or cache date and the
     * time to live.
     *
     * @param pageLoader the cache page loader.
     * @param appVersion the application version.
     * @return If the reload is necessary depending of the version of the cache, the version of the application or
     * the cache date.
     */
    private static CacheReload shouldReload(
            CachePageLoader pageLoader,
            int appVersion,
            @Nullable Duration timeToLive,
            @Nullable CacheReload shouldReload,
            @Nullable ZeeCacheLoader cacheLoader) {
        if (shouldReload != null && shouldReload.needed()) {
            return shouldReload;
        }

        if (pageLoader.hasPage(0)) {
            final HeaderPage headerPage = pageLoader.headerPage();
            if (headerPage.isCacheHeader()) {
                final int fileVersion = headerPage.version();
                if (fileVersion != VERSION) {
                    return CacheReload.reload("cache version changed");
                }
                final int fileApplicationVersion = headerPage.applicationVersion();
                if (fileApplicationVersion != appVersion) {
                    if (appVersion != 0) {
                        return CacheReload.reload("application version changed");
                    }
                }
                final Instant fileDate = headerPage.cacheDate();
                if (timeToLive != null) {
                    if (Instant.now().isAfter(fileDate.plus(timeToLive))) {
                        return CacheReload.reload("cache expired");
                    }
                }

            } else {
                // file is not a cache file we cannot init
                pageLoader.close();
                throw new InvalidCacheException("Invalid cache file header");
            }
        } else if (cacheLoader != null) {
            return CacheReload.reload("Cache file doesn't exist or is empty");
        } else {
            pageLoader.close();
            throw new InvalidCacheException("File doesn't exist and no cacheLoader was provided");
        }

        return CacheReload.noReload();
    }

    /**
     * If the reload is necessary force-it, create an empty cache init the header and load the cache with the external
     * loader.
     *
     * @param appVersion the application version.
     * @param cacheLoader the external cache loader.
     */
    private static void loadCache(CacheReload reload, CachePageLoader pageLoader, int appVersion, ZeeCacheLoader cacheLoader) {
        if (reload.needed()) {
            log.info("zeecache_load_cache_start cause='{}'", reload.cause());
            // A reload is necessary
            pageLoader.startLoading();

            // Init the cache header
            final HeaderPage headerPage = pageLoader.headerPage();
            headerPage.init(VERSION, appVersion, Instant.now());
            final ZeeCacheWriter cacheWriter = new ZeeCacheWriter(pageLoader, headerPage);

            // The application will process it's data and fill the cache through the cache writer.
            cacheLoader.load(cacheWriter);
            cacheWriter.close();
            pageLoader.stopLoading();
            log.info("zeecache_load_cache_success");
        }
    }

    /**
     * Gets the table stored in the cache.
     *
     * @param name the name of the desired table.
     * @return the {@link ZeeCacheTable} or null if it doesn't exists.
     */
    @Nullable
    public ZeeCacheTable getTable(String name) {
        final CacheData value = rootTable().get(name);
        if (value == null) {
            return null;
        }
        final TableDesc tableDesc = TableDesc.read(value);
        return ZeeCacheTable.of(name, pageLoader, tableDesc);
    }

    /**
     * Returns an iterator over tables.
     *
     * @return An iterator over tables.
     */
    @NotNull
    public Iterator<ZeeCacheTable> tableIterator() {
        return new TableIterator(rootTable().iterator());
    }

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
        final CacheUsage usage = name != null ? cacheCache.get(name) : null;
        if (usage != null) {
            usage.lock.lock();
            try {
                if (usage.cache != this) {
                    pageLoader.close();
                } else {
                    if (usage.release()) {
                        pageLoader.close();
                    }
                }
            } finally {
                usage.lock.unlock();
            }
        } else {
            pageLoader.close();
        }
    }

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
            CacheEntry next = iterator.next();
            TableDesc tableDesc = TableDesc.read(next.value());
            return ZeeCacheTable.of(next.key().stringValue(), pageLoader, tableDesc);
        }
    }

    /**
     * A cache usage is a reference to a cache and a counter of the usage of this cache. When the counter of usage is
     * zero the reference is cleaned and closed.
     */
    private static final class CacheUsage {
        private static final Logger log = LoggerFactory.getLogger(CacheUsage.class);

        final Lock lock = new ReentrantLock();
        final Condition released = lock.newCondition();
        AtomicInteger using = new AtomicInteger(0);
        ZeeCache cache;

        void use() {
            using.incrementAndGet();
            log.debug("zeecache_usage_use cache='{}' using='{}'", cache.name, using);
        }

        boolean used() {
            return using.get() > 0;
        }

        long waitReleased(long nanos) throws InterruptedException {
            final String cacheName = cache.name;
            log.debug("zeecache_wait_release_start cache='{}' delay='{}'", cacheName, nanos);
            final long remaining = released.awaitNanos(nanos);
            log.debug("zeecache_wait_release_end cache='{}' remaining='{}'", cacheName, remaining);
            return remaining;
        }

        /**
         * Indicate that the usage of the cache is terminated.
         *
         * @return true if no more usage use the cache and if the cache reference is removed.
         */
        boolean release() {
            log.debug("zeecache_release cache='{}' using='{}'", cache.name, using);
            using.decrementAndGet();
            if (!used()) {
                log.debug("zeecache_release_do_release cache='{}' ", cache.name);
                cache = null;
                released.signalAll();
                return true;
            } else {
                log.debug("zeecache_release_used cache='{}' using='{}'", cache.name, using);
                return false;
            }
        }
    }
}
