package almero.connector.commons.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;

import org.immutables.value.Value;

/**
 * Where a key or trust store is and how to open it; {@link ImmutableKeyStoreConfig} builds it.
 */
@Value.Immutable
public abstract class KeyStoreConfig {

    public abstract Path getStorePath();

    @Value.Default
    public String getStoreType() {
        return KeyStore.getDefaultType();
    }

    @Value.Redacted
    public abstract String getStorePassword();

    /**
     * The password of the keys in the store, the store's own by default.
     */
    @Value.Default
    @Value.Redacted
    public String getKeyPassword() {
        return getStorePassword();
    }

    @Value.Check
    protected void check() {
        try {
            KeyStore.getInstance(getStoreType());
        } catch (KeyStoreException e) {
            throw new IllegalStateException("Unknown key store type '" + getStoreType() + "'", e);
        }
        if (!Files.isRegularFile(getStorePath()) || !Files.isReadable(getStorePath())) {
            throw new IllegalStateException("Key store '" + getStorePath() + "' is not a readable file");
        }
    }
}
