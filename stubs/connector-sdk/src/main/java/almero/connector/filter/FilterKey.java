// Stand-in for the host's connector SDK.
package almero.connector.filter;

public record FilterKey(String name) {
    public static FilterKey of(String name) {
        return new FilterKey(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
