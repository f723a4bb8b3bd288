// Stand-in for the host's connector SDK.
package almero.connector.source;

import java.time.Instant;
import java.util.List;

import almero.connector.jdk.PropertyValueMap;

/** A process reading the items in itemReferenceIn and writing those in itemReferenceOut. */
public record SourceProcess(String name, ZeePath nativePath, String description, List<InternItemReference> itemReferenceIn,
                            List<InternItemReference> itemReferenceOut, Instant updateTime,
                            PropertyValueMap technicalMetadata) implements SourceItem {
    public SourceProcess {
        itemReferenceIn = List.copyOf(itemReferenceIn);
        itemReferenceOut = List.copyOf(itemReferenceOut);
    }

    @Override
    public String kind() {
        return "process";
    }
}
