// Stand-in for the host's connector SDK.
package almero.connector.common;

import java.util.List;

public record DataSourceIdentifier(List<IdentificationProperty> properties) {
    public DataSourceIdentifier {
        properties = List.copyOf(properties);
    }

    public static DataSourceIdentifier of(List<IdentificationProperty> properties) {
        return new DataSourceIdentifier(properties);
    }
}
