// Stand-in for the host's connector SDK.
package almero.connector.source;

import almero.connector.jdk.PropertyValueMap;

public record SourceField(String name, String description, String dataType, PropertyValueMap technicalMetadata) {
}
