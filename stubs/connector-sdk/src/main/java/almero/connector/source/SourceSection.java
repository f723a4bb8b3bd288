// Stand-in for the host's connector SDK.
package almero.connector.source;

import java.util.List;

/** A named group of settings in a settings form. */
public record SourceSection(String name, List<SourceConnectionConfigurationProperty<?>> properties) {
    public SourceSection {
        properties = List.copyOf(properties);
    }
}
