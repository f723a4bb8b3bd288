package almero.connector.commons.http.client;

import almero.connector.commons.log.SimpleLogger;
import almero.connector.source.SourceConnectionConfigurationProperty;

/**
 * An invalid REST client setting. Logged when made: the factories rethrow it without its message.
 */
public class RestClientConfigException extends RuntimeException {
    private static final SimpleLogger log = SimpleLogger.of(RestClientConfigException.class);

    public RestClientConfigException(String message) {
        super(message);
        log.entry("rest_client_invalid_configuration").with("message", message).error();
    }

    /**
     * Always throws; the message names the setting when the value came from the settings.
     */
    public static <T> T throwConfigException(boolean configRead, SourceConnectionConfigurationProperty<?> property, String message) {
        throw new RestClientConfigException(configRead ? message + " (setting '" + property.key() + "', " + property.label() + ")" : message);
    }
}
