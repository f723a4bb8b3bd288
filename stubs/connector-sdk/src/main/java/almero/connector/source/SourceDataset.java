// Stand-in for the host's connector SDK.
package almero.connector.source;

import java.time.Instant;
import java.util.List;

import almero.connector.jdk.PropertyValueMap;

public record SourceDataset(String name, ZeePath nativePath, String description, List<SourceField> fields,
                            Instant updateTime, PropertyValueMap technicalMetadata) implements SourceItem {
    public SourceDataset {
        fields = List.copyOf(fields);
    }

    @Override
    public String kind() {
        return "dataset";
    }
}
