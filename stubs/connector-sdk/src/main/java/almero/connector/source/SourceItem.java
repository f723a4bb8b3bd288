// Stand-in for the host's connector SDK.
package almero.connector.source;

import java.time.Instant;

import almero.connector.jdk.PropertyValueMap;

public sealed interface SourceItem permits SourceDataset, SourceVisualization, SourceProcess {
    /** "dataset", "visualization" or "process". */
    String kind();

    String name();

    ZeePath nativePath();

    String description();

    Instant updateTime();

    PropertyValueMap technicalMetadata();
}
