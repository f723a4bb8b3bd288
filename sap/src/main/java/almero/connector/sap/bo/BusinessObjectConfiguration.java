/*
 * Declares the connection property that selects the authentication type, read from the
 * connection.auth_type key.
 */
package almero.connector.sap.bo;

import java.util.UUID;

import almero.connector.config.ConfigPropertyKey;
import almero.connector.source.SourceConnectionConfigurationProperty;
import almero.connector.source.StringSourceConnectionConfigurationProperty;

/**
 * Only a static property holder; it has no state or instance members.
 */
public class BusinessObjectConfiguration {

    /**
     * The BusinessObjects authentication type (secEnterprise, secLDAP, secWinAD...), secEnterprise when absent.
     */
    public static final StringSourceConnectionConfigurationProperty AUTH_TYPE = SourceConnectionConfigurationProperty.string(
            UUID.fromString("c8e568ec-f093-4771-96b7-cc353a085ebe"),
            ConfigPropertyKey.of("connection.auth_type"),
            "Authentication Type"
    );
}
