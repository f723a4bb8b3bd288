// Stand-in for the host's connector SDK.
package almero.connector.source;

import java.net.URI;
import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.jdk.LabeledUrl;

public record UrlSourceConnectionConfigurationProperty(UUID id, ConfigPropertyKey key, String label)
        implements SourceConnectionConfigurationProperty<LabeledUrl> {
    /** The text is the URL; it is also the label. */
    @Override
    public LabeledUrl parse(String text) {
        return new LabeledUrl(URI.create(text.trim()), text.trim());
    }
}
