// Stand-in for the host's connector SDK.
package almero.connector.common;

public record IdentificationProperty(String key, String value) {
    public static IdentificationProperty of(String key, String value) {
        return new IdentificationProperty(key, value);
    }
}
