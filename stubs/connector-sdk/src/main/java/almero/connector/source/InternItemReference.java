// Stand-in for the host's connector SDK.
package almero.connector.source;

import scala.Option;

/** Reference to an item by path, in this connection or in the one with the given alias. */
public record InternItemReference(ZeePath path, Option<String> connectionAlias) {
    public static InternItemReference apply(ZeePath path) {
        return new InternItemReference(path, Option.empty());
    }

    public static InternItemReference apply(ZeePath path, Option<String> connectionAlias) {
        return new InternItemReference(path, connectionAlias);
    }
}
