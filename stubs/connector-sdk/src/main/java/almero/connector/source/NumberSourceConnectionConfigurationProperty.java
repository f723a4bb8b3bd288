// Stand-in for the host's connector SDK.
package almero.connector.source;

import java.math.BigDecimal;
import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;

public record NumberSourceConnectionConfigurationProperty(UUID id, ConfigPropertyKey key, String label)
        implements SourceConnectionConfigurationProperty<BigDecimal> {
    @Override
    public BigDecimal parse(String text) {
        return new BigDecimal(text.trim());
    }
}
