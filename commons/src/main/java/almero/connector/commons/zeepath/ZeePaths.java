/*
 * Static helpers that convert between a ZeePath and its list of path segments, delegating to
 * ZeePath's own segments and of methods.
 */
package almero.connector.commons.zeepath;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import almero.connector.source.ZeePath;

public final class ZeePaths {

    private ZeePaths() {
    }

    @NotNull
    public static List<String> segments(@NotNull ZeePath path) {
        return path.segments();
    }

    @NotNull
    public static ZeePath zeePath(@NotNull List<String> segments) {
        return ZeePath.of(segments);
    }
}
