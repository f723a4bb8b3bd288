// Stand-in for the host's connector SDK.
package almero.connector.source;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;

/** A setting (or technical metadata entry) whose values have type T. */
public interface SourceConnectionConfigurationProperty<T> {
    UUID id();

    ConfigPropertyKey key();

    String label();

    /** Reads a value written as text (e.g. in a settings file). */
    T parse(String text);

    static NumberSourceConnectionConfigurationProperty number(UUID id, ConfigPropertyKey key, String label) {
        return new NumberSourceConnectionConfigurationProperty(id, key, label);
    }

    static StringSourceConnectionConfigurationProperty string(UUID id, ConfigPropertyKey key, String label) {
        return new StringSourceConnectionConfigurationProperty(id, key, label);
    }

    static SecretSourceConnectionConfigurationProperty secret(UUID id, ConfigPropertyKey key, String label) {
        return new SecretSourceConnectionConfigurationProperty(id, key, label);
    }

    static UrlSourceConnectionConfigurationProperty url(UUID id, ConfigPropertyKey key, String label) {
        return new UrlSourceConnectionConfigurationProperty(id, key, label);
    }
}
