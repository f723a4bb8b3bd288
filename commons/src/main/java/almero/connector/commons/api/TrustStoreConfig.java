/*
 * Turns the trust store settings into a TrustStoreConfig and declares them as one settings
 * section. With no path the record holds null, which RestClient.Builder takes as keeping the
 * client's default SSL context. Otherwise ImmutableKeyStoreConfig validates the type and the file
 * while building.
 */
package almero.connector.commons.api;

import java.nio.file.Path;
import java.security.KeyStoreException;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.http.client.RestClientConfigException;
import almero.connector.config.ConfigPropertyKey;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.source.SecretSourceConnectionConfigurationProperty;
import almero.connector.source.SourceConnectionConfigurationProperty;
import almero.connector.source.SourceSection;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

/**
 * The trust store of the settings of {@link #section()}; without a path (keyStore null), the JDK's
 * default trust.
 */
public record TrustStoreConfig(@Nullable KeyStoreConfig keyStore) {

    /**
     * Each setting carries a fixed id, a configuration key and a display label.
     */
    public static final StringSourceConnectionConfigurationProperty PATH = SourceConnectionConfigurationProperty.string(
            UUID.fromString("7138e62d-a7fb-455f-bc65-9485d2392b82"),
            ConfigPropertyKey.of("truststore.path"),
            "Trust Store Path"
    );

    public static final StringSourceConnectionConfigurationProperty TYPE = SourceConnectionConfigurationProperty.string(
            UUID.fromString("8f3c9ae1-771c-43b1-b5a1-90b3dfaf8c27"),
            ConfigPropertyKey.of("truststore.type"),
            "Trust Store Type"
    );

    public static final SecretSourceConnectionConfigurationProperty PASSWORD = SourceConnectionConfigurationProperty.secret(
            UUID.fromString("db1d9976-035d-4bd7-84e8-4aa419ffbbfe"),
            ConfigPropertyKey.of("truststore.password"),
            "Trust Store Password"
    );

    public static TrustStoreConfig of(PropertyValueMap configuration) {
        String path = configuration.get(PATH).orElse(null);
        if (path == null)
            return new TrustStoreConfig(null);
        // build() runs KeyStoreConfig.check(). Its IllegalStateException wraps a KeyStoreException
        // only for an unknown type, so that failure is reported against TYPE, and an unreadable
        // file against PATH.
        try {
            ImmutableKeyStoreConfig.Builder store = ImmutableKeyStoreConfig.builder()
                    .storePath(Path.of(path))
                    .storePassword(configuration.get(PASSWORD).orElse(""));
            // Without a type, KeyStoreConfig's default, the JDK default store type, applies.
            configuration.get(TYPE).ifPresent(store::storeType);
            return new TrustStoreConfig(store.build());
        } catch (IllegalStateException e) {
            // check() failed: an unknown type, or no readable file
            return RestClientConfigException.throwConfigException(true, e.getCause() instanceof KeyStoreException ? TYPE : PATH, e.getMessage());
        }
    }

    public static SourceSection section() {
        // The section lists path, type and password in that order.
        return ConnectorBuilders.sourceSection("Trust Store").property(PATH).property(TYPE).property(PASSWORD).build();
    }
}
