/*
 * Declares the three settings of the OAuth2 client-credentials grant, the token endpoint, client
 * id and client secret. OAuth2AuthHandler.Builder requires all three and fails with a
 * RestClientConfigException on the first one missing. The secret is declared as a secret property,
 * the other two as plain strings.
 */
package almero.connector.commons.http.client.auth;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.source.SecretSourceConnectionConfigurationProperty;
import almero.connector.source.SourceConnectionConfigurationProperty;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

public class OAuth2Configuration {

    /** The full token URL. */
    public static final StringSourceConnectionConfigurationProperty OAUTH_ENDPOINT = SourceConnectionConfigurationProperty.string(
            UUID.fromString("f7adbb1f-aacb-4b3e-b3ee-af7b2673ebf5"),
            ConfigPropertyKey.of("connection.oauth_endpoint"),
            "OAuth2 Token Endpoint"
    );

    public static final StringSourceConnectionConfigurationProperty CLIENT_ID = SourceConnectionConfigurationProperty.string(
            UUID.fromString("580942a1-d7dd-49d4-9c32-89fe68c2e4f4"),
            ConfigPropertyKey.of("connection.client_id"),
            "Client ID"
    );

    /**
     * Declared through secret() rather than string(), unlike the client id.
     */
    public static final SecretSourceConnectionConfigurationProperty CLIENT_SECRET = SourceConnectionConfigurationProperty.secret(
            UUID.fromString("d098b9e6-79a9-4e9e-8e0c-135612ff6f54"),
            ConfigPropertyKey.of("connection.client_secret"),
            "Client Secret"
    );
}
