// Stand-in for the host's connector SDK.
package almero.connector.source;

/** An inventory entry: the path of an item and its display name. */
public record SourcePath(ZeePath path, String name) {
    public static SourcePath apply(ZeePath path, String name) {
        return new SourcePath(path, name);
    }
}
