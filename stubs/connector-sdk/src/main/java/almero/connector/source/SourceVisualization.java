// Stand-in for the host's connector SDK.
package almero.connector.source;

import java.time.Instant;
import java.util.List;

import almero.connector.jdk.PropertyValueMap;

/** A visualization; embeddedDatasets holds the native paths of the datasets it shows. */
public record SourceVisualization(String name, ZeePath nativePath, String description, List<String> embeddedDatasets,
                                  Instant updateTime, PropertyValueMap technicalMetadata) implements SourceItem {
    public SourceVisualization {
        embeddedDatasets = List.copyOf(embeddedDatasets);
    }

    @Override
    public String kind() {
        return "visualization";
    }
}
