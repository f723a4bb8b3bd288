// Stand-in for the host's connector SDK.
package almero.connector.source;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;

public record BooleanSourceConnectionConfigurationProperty(UUID id, ConfigPropertyKey key, String label)
        implements SourceConnectionConfigurationProperty<Boolean> {
    @Override
    public Boolean parse(String text) {
        return Boolean.valueOf(text.trim());
    }
}
