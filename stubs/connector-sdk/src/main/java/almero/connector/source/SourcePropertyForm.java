// Stand-in for the host's connector SDK.
package almero.connector.source;

import java.util.List;
import java.util.UUID;

public record SourcePropertyForm(UUID id, String label, List<SourceSection> sections) {
    public SourcePropertyForm {
        sections = List.copyOf(sections);
    }
}
