// Stand-in for the host's connector SDK.
package almero.connector.filter;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.source.SourceConnectionConfigurationProperty;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

public final class FilterConfiguration {
    private static final StringSourceConnectionConfigurationProperty FILTER = SourceConnectionConfigurationProperty.string(
            UUID.fromString("5f0c6a2e-8d1b-4c3e-9a47-2b6d9e1f3c80"), ConfigPropertyKey.of("filter"), "Filter");

    private FilterConfiguration() {
    }

    /** The filter setting, written in the FilterParser language. */
    public static StringSourceConnectionConfigurationProperty filterConf() {
        return FILTER;
    }
}
