// Stand-in for the host's connector SDK.
package almero.connector.source;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;

public record StringSourceConnectionConfigurationProperty(UUID id, ConfigPropertyKey key, String label)
        implements SourceConnectionConfigurationProperty<String> {
    @Override
    public String parse(String text) {
        return text;
    }
}
