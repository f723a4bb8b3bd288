// Stand-in for the host's connector SDK.
package almero.connector.common;

import java.util.List;

public record ItemIdentifier(List<IdentificationProperty> properties) {
    public ItemIdentifier {
        properties = List.copyOf(properties);
    }

    public static ItemIdentifier of(IdentificationProperty... properties) {
        return new ItemIdentifier(List.of(properties));
    }

    public static ItemIdentifier of(List<IdentificationProperty> properties) {
        return new ItemIdentifier(properties);
    }
}
