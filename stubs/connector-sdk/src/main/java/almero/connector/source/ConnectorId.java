// Stand-in for the host's connector SDK.
package almero.connector.source;

public record ConnectorId(String value) {
}
