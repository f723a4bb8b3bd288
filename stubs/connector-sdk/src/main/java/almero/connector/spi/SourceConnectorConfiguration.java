// Stand-in for the host's connector SDK.
package almero.connector.spi;

import java.util.List;

import almero.connector.source.ConnectorId;
import almero.connector.source.ConnectorType;
import almero.connector.source.SourceConnectionConfigurationProperty;
import almero.connector.source.SourcePropertyForm;

/** What the host reads about a connector. */
public record SourceConnectorConfiguration(ConnectorId connectorId, ConnectorType connectorType, Class<?> connectorClass,
                                           SourcePropertyForm dataStorageForm,
                                           List<SourceConnectionConfigurationProperty<?>> technicalMetadata,
                                           String itemCode) {
    public SourceConnectorConfiguration {
        technicalMetadata = List.copyOf(technicalMetadata);
    }
}
