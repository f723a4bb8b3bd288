// Stand-in for the host's connector SDK.
package almero.connector;

public class ConnectorConfigurationException extends RuntimeException {
    public ConnectorConfigurationException(String message) {
        super(message);
    }
}
