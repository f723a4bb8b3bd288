/*
 * Declares the four proxy settings, host, port, username and password, and groups them into the
 * "Proxy" source section. Proxy.Builder reads them and requires the port only when a host is set.
 * The password is a secret property.
 */
package almero.connector.commons.proxy;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.source.NumberSourceConnectionConfigurationProperty;
import almero.connector.source.SecretSourceConnectionConfigurationProperty;
import almero.connector.source.SourceConnectionConfigurationProperty;
import almero.connector.source.SourceSection;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

public class ProxyCommonConfiguration {

    public static final StringSourceConnectionConfigurationProperty HOST = SourceConnectionConfigurationProperty.string(
            UUID.fromString("29869829-7112-4149-a3b0-fd7295106433"),
            ConfigPropertyKey.of("proxy.host"),
            "Proxy Host"
    );

    /**
     * A number setting; Proxy.Builder truncates it to an int.
     */
    public static final NumberSourceConnectionConfigurationProperty PORT = SourceConnectionConfigurationProperty.number(
            UUID.fromString("262265e3-1705-4212-bde5-ddaf8b45363f"),
            ConfigPropertyKey.of("proxy.port"),
            "Proxy Port"
    );

    public static final StringSourceConnectionConfigurationProperty USERNAME = SourceConnectionConfigurationProperty.string(
            UUID.fromString("39f81ad5-2111-4d03-a96f-66f1f7fb6880"),
            ConfigPropertyKey.of("proxy.username"),
            "Proxy Username"
    );

    public static final SecretSourceConnectionConfigurationProperty PASSWORD = SourceConnectionConfigurationProperty.secret(
            UUID.fromString("9d00df3b-c4f7-4411-8577-b85930786fd5"),
            ConfigPropertyKey.of("proxy.password"),
            "Proxy Password"
    );

    /**
     * The section lists the settings in order: host, port, username, password.
     */
    public static SourceSection section() {
        return ConnectorBuilders.sourceSection("Proxy").property(HOST).property(PORT).property(USERNAME).property(PASSWORD).build();
    }
}
