/*
 * Tests the key store configuration builder: which values it defaults, which it requires, and how
 * it validates the store type and the store file. Each test creates an empty store.p12 in a
 * temporary directory. The build accepts an empty file at that path, so no real key store is ever
 * written.
 */
package almero.connector.commons.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ImmutableKeyStoreConfigTest {

    @TempDir
    Path dir;

    /**
     * Files.createFile refuses an existing path, so this helper can run only once per test.
     */
    private Path store() throws Exception {
        return Files.createFile(dir.resolve("store.p12"));
    }

    @Test
    void defaultsTypeAndKeyPassword() throws Exception {
        ImmutableKeyStoreConfig config = ImmutableKeyStoreConfig.builder().storePath(store()).storePassword("secret").build();
        assertEquals(KeyStore.getDefaultType(), config.getStoreType());
        assertEquals("secret", config.getKeyPassword());

        // from copies the defaulted config, then the explicit type and key password replace both
        // defaults.
        ImmutableKeyStoreConfig given = ImmutableKeyStoreConfig.builder().from(config).storeType("JKS").keyPassword("key").build();
        assertEquals("JKS", given.getStoreType());
        assertEquals("key", given.getKeyPassword());
    }

    @Test
    void requiresPathAndPassword() throws Exception {
        IllegalStateException none = assertThrows(IllegalStateException.class, () -> ImmutableKeyStoreConfig.builder().build());
        // All missing required attributes are reported together in one bracketed list.
        assertTrue(none.getMessage().contains("[storePath, storePassword]"), none.getMessage());
        Path store = store();
        IllegalStateException noPassword = assertThrows(IllegalStateException.class,
                () -> ImmutableKeyStoreConfig.builder().storePath(store).build());
        assertTrue(noPassword.getMessage().contains("[storePassword]"), noPassword.getMessage());
    }

    @Test
    void checksTypeAndFile() throws Exception {
        Path store = store();
        ImmutableKeyStoreConfig.Builder unknownType = ImmutableKeyStoreConfig.builder().storePath(store).storePassword("s").storeType("NOPE");
        assertTrue(assertThrows(IllegalStateException.class, unknownType::build).getMessage().contains("NOPE"));

        ImmutableKeyStoreConfig config = ImmutableKeyStoreConfig.builder().storePath(store).storePassword("s").build();
        // withStoreType validates too, so a built config cannot be switched to an unknown type.
        assertThrows(IllegalStateException.class, () -> config.withStoreType("NOPE"));
        // Both a directory and a nonexistent file are rejected, with the path in the message.
        for (Path bad : new Path[]{dir, dir.resolve("missing.p12")}) {
            IllegalStateException e = assertThrows(IllegalStateException.class,
                    () -> ImmutableKeyStoreConfig.builder().storePath(bad).storePassword("s").build());
            assertTrue(e.getMessage().contains(bad.toString()), e.getMessage());
        }
    }
}
