/*
 * Declares the username and password settings of HTTP basic authentication. The password is a
 * secret property, unlike the plain string username, and both keys sit under "connection." next to
 * the other connection settings.
 */
package almero.connector.commons.http.client.auth;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.source.SecretSourceConnectionConfigurationProperty;
import almero.connector.source.SourceConnectionConfigurationProperty;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

public class BasicAuthConfiguration {

    public static final StringSourceConnectionConfigurationProperty USERNAME = SourceConnectionConfigurationProperty.string(
            UUID.fromString("b098483a-b318-4f69-ac19-6a634c3c9a0c"),
            ConfigPropertyKey.of("connection.username"),
            "Username"
    );

    /**
     * Declared through secret() rather than string() so it is handled as a secret setting.
     */
    public static final SecretSourceConnectionConfigurationProperty PASSWORD = SourceConnectionConfigurationProperty.secret(
            UUID.fromString("5b130c78-7d24-42ae-b619-937cd27cf8f7"),
            ConfigPropertyKey.of("connection.password"),
            "Password"
    );
}
