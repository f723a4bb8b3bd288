/*
 * Exercises ZeeCache end to end with memory and file configs. fill writes three entries into two
 * tables and counts its calls in loads, so each test can tell a fresh load from a reopen. The
 * tests also cover rejected setups, one shared instance per path, a reload waiting for the current
 * user, and tables larger than the memory page pool.
 */
package almero.connector.commons.cache;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZeeCacheTest {

  private static final Map<String, String> CONTENT = Map.of("a", "alpha", "b", "beta", "m", "model");

  @TempDir
  Path dir;
  private int loads;

  private void fill(ZeeCacheWriter writer) {
    loads++;
    writer.table("story").add("a", "alpha".getBytes(UTF_8));
    writer.table("model").add("m", "model".getBytes(UTF_8));
    writer.table("story").add("b", "beta".getBytes(UTF_8));
  }

  // every key=value, through the table iterator and each table's iterator
  private static Map<String, String> content(ZeeCache cache) {
    var content = new TreeMap<String, String>();
    // Keys from all tables land in one map, so a key repeated across tables would keep only one
    // value.
    cache.tableIterator().forEachRemaining(table -> table.forEach(
        entry -> content.put(entry.key().stringValue(), entry.value().stringValue())));
    return content;
  }

  private ZeeCache open(Path path, int applicationVersion, Duration timeToLive) {
    return ZeeCache.of(applicationVersion, ZeeCacheConfig.builder().path(path).timeToLive(timeToLive).build(), this::fill);
  }

  @Test
  void memoryCacheIsFilledByItsLoaderAndReadByKeyAndIteration() {
    try (var cache = ZeeCache.of(1, ZeeCacheConfig.memory(), this::fill)) {
      assertEquals("beta", cache.getTable("story").get("b").stringValue());
      assertNull(cache.getTable("story").get("c"));
      assertNull(cache.getTable("view"));
      assertEquals(CONTENT, content(cache));
    }
  }

  @Test
  void fileCacheCreatedByItsLoaderIsReopenedWithoutIt() {
    Path path = dir.resolve("sub/cache.bin");
    open(path, 1, null).close();
    try (var cache = ZeeCache.file(1, path)) {
      assertEquals("alpha", cache.getTable("story").get("a").stringValue());
      assertEquals(CONTENT, content(cache));
    }
  }

  @Test
  void fileCacheReloadsOnVersionChangeOrExpiryOnly() throws Exception {
    Path path = dir.resolve("cache.bin");
    // Load count expected after each open: only the first open and the change to version 2 call
    // fill.
    int[] expected = {1, 1, 1, 2};
    int[] versions = {1, 1, 0, 2}; // created, same version, 0 accepts any, changed
    for (int i = 0; i < versions.length; i++) {
      open(path, versions[i], Duration.ofHours(1)).close();
      assertEquals(expected[i], loads);
    }
    // Overwrites the header's cache version with 1 directly in the file; the next open, which has
    // no time to live, is still expected to load again.
    try (var channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
      channel.write(ByteBuffer.allocate(4).putInt(0, 1), 8); // cache version in the header
    }
    open(path, 2, null).close();
    assertEquals(3, loads);
    // Sleeps well past the 1 ms time to live given next, so that open finds the cache expired.
    Thread.sleep(20);
    open(path, 2, Duration.ofMillis(1)).close();
    assertEquals(4, loads);
  }

  @Test
  void unusableSetupsAreRejected() throws IOException {
    Path text = Files.writeString(dir.resolve("notes.txt"), "not a cache");
    // A file that is not a cache is rejected and left unchanged, byte for byte.
    assertThrows(InvalidCacheException.class, () -> ZeeCache.file(1, text));
    assertEquals("not a cache", Files.readString(text));
    assertThrows(InvalidCacheException.class, () -> ZeeCache.file(1, dir.resolve("none.bin")));
    var config = ZeeCacheConfig.builder().path(dir.resolve("ttl.bin")).timeToLive(Duration.ofHours(1)).build();
    // Declaring a time to live with a null loader is rejected as a config error.
    assertThrows(InvalidCacheConfigException.class, () -> ZeeCache.of(1, config, null));
  }

  @Test
  void usersOfOnePathShareOneCacheUntilTheLastCloses() throws IOException {
    Path path = dir.resolve("cache.bin");
    open(path, 1, null).close();
    var first = ZeeCache.file(1, path);
    var second = ZeeCache.file(1, path);
    // Opening the same path twice yields the same instance, and closing it once keeps the file
    // open for the other user.
    assertSame(first, second);
    first.close();
    assertEquals("beta", second.getTable("story").get("b").stringValue());
    assertTrue(isOpen(path));
    second.close();
    assertFalse(isOpen(path));
    try (var third = ZeeCache.file(1, path)) {
      assertNotSame(second, third);
    }
  }

  @Test
  void reloadWaitingForTheLastUserServesTheReloadedTables() throws Exception {
    Path path = dir.resolve("cache.bin");
    var first = open(path, 1, null);
    assertEquals("alpha", first.getTable("story").get("a").stringValue());
    var config = ZeeCacheConfig.builder().path(path).build();
    var reloaded = new CompletableFuture<ZeeCache>();
    // A forced reload from another thread, whose loader writes only a view table, must wait while
    // the first user holds the cache.
    var thread = new Thread(() -> reloaded.complete(ZeeCache.of(1, config, CacheReload.reload("forced"),
        writer -> writer.table("view").add("v", "view".getBytes(UTF_8)))));
    thread.setDaemon(true);
    thread.start();
    // The test takes the thread reaching TIMED_WAITING as the sign that the reload is blocked on
    // the open cache.
    while (thread.getState() != Thread.State.TIMED_WAITING) {
      Thread.onSpinWait();
    }
    first.close();
    try (var second = reloaded.get(1, TimeUnit.MINUTES)) {
      // The reload reuses the shared instance and replaces every table, so story from the first
      // load is gone.
      assertSame(first, second);
      assertNull(second.getTable("story"));
      assertEquals(Map.of("v", "view"), content(second));
    }
  }

  // Linux: whether a descriptor of this process points at the file
  private static boolean isOpen(Path path) throws IOException {
    Path real = path.toRealPath();
    // Each entry is a symbolic link to what that descriptor opens; unreadable entries count as no
    // match.
    try (var fds = Files.list(Path.of("/proc/self/fd"))) {
      return fds.anyMatch(fd -> {
        try {
          return Files.readSymbolicLink(fd).equals(real);
        } catch (IOException e) {
          return false;
        }
      });
    }
  }

  @Test
  void fourMemoryPagesHoldThousandsOfEntriesAndAValueOfSeveralPages() {
    // A value of 3 * 4096 + 100 bytes spans four pages, which is the whole pool; the seeded random
    // makes its bytes repeatable.
    byte[] longValue = new byte[3 * 4096 + 100];
    new Random(4).nextBytes(longValue);
    var config = ZeeCacheConfig.builder().path(dir.resolve("big.bin")).memPageCount(4).build();
    ZeeCacheLoader loader = writer -> {
      var table = writer.table("big");
      for (int i = 0; i < 5000; i++) {
        table.add("key" + i, ("value" + i).getBytes(UTF_8));
      }
      table.add("long", longValue);
    };
    try (var cache = ZeeCache.of(1, config, loader)) {
      var table = cache.getTable("big");
      for (int i = 0; i < 5000; i++) {
        assertEquals("value" + i, table.get("key" + i).stringValue());
      }
      assertArrayEquals(longValue, table.get("long").bytes());
      assertEquals(5001, StreamSupport.stream(table.spliterator(), false).count());
    }
  }
}
