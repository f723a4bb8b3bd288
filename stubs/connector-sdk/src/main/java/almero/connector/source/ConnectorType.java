// Stand-in for the host's connector SDK.
package almero.connector.source;

public record ConnectorType(String value) {
    public static ConnectorType visualization() {
        return new ConnectorType("visualization");
    }
}
