/*
 * Declares the connection settings of a REST client, its endpoint and its timeout, as typed
 * properties that each carry a fixed UUID, a config key under "connection." and a label to
 * display.
 */
package almero.connector.commons.http.client;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.source.NumberSourceConnectionConfigurationProperty;
import almero.connector.source.SourceConnectionConfigurationProperty;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

public class RestClientConfiguration {

    /**
     * A string setting, so any text is accepted here; nothing in this class checks that it is a
     * valid URL.
     */
    public static final StringSourceConnectionConfigurationProperty API_ENDPOINT = SourceConnectionConfigurationProperty.string(
            UUID.fromString("2fc88ab1-d5eb-447c-ac94-d147b921355c"),
            ConfigPropertyKey.of("connection.api_endpoint"),
            "API Endpoint"
    );

    /** HTTP timeout in seconds. */
    public static final NumberSourceConnectionConfigurationProperty TIMEOUT = SourceConnectionConfigurationProperty.number(
            UUID.fromString("f4948fad-6769-4438-9fc1-b8227ecef876"),
            ConfigPropertyKey.of("connection.timeout"),
            "Timeout (seconds)"
    );
}
