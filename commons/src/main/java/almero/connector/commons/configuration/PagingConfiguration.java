/*
 * Defines a numeric fetch page size setting for source connections, keyed by
 * "connection.fetch_page_size", and groups it into a "Paging" section.
 */
package almero.connector.commons.configuration;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.source.NumberSourceConnectionConfigurationProperty;
import almero.connector.source.SourceConnectionConfigurationProperty;
import almero.connector.source.SourceSection;

public class PagingConfiguration {

    public static final String FETCH_PAGE_SIZE_KEY = "connection.fetch_page_size";

    /**
     * The key comes from FETCH_PAGE_SIZE_KEY, so the string constant and the property key stay the
     * same.
     */
    public static final NumberSourceConnectionConfigurationProperty FETCH_PAGE_SIZE = SourceConnectionConfigurationProperty.number(
            UUID.fromString("b6d15ef8-78f6-474f-a337-abd80306d52a"),
            ConfigPropertyKey.of(FETCH_PAGE_SIZE_KEY),
            "Fetch Page Size"
    );

    public static SourceSection section() {
        // The section holds only FETCH_PAGE_SIZE.
        return ConnectorBuilders.sourceSection("Paging").property(FETCH_PAGE_SIZE).build();
    }
}
