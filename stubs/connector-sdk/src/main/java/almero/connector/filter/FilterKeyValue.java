// Stand-in for the host's connector SDK.
package almero.connector.filter;

public record FilterKeyValue(FilterKey key, FilterValue value) {
    public static FilterKeyValue of(FilterKey key, FilterValue value) {
        return new FilterKeyValue(key, value);
    }
}
