// Stand-in for the host's connector SDK.
package almero.connector.filter;

public record FilterValue(String text) {
    public static FilterValue text(String text) {
        return new FilterValue(text);
    }
}
