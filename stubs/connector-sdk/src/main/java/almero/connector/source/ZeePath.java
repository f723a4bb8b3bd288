// Stand-in for the host's connector SDK.
package almero.connector.source;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import almero.connector.common.ItemDesignator;

/** Path of an item inside its source, as a list of segments. */
public record ZeePath(List<String> segments) implements ItemDesignator {
    public ZeePath {
        segments = List.copyOf(segments);
    }

    public static ZeePath of(List<String> segments) {
        return new ZeePath(segments);
    }

    /** Segments joined by "/", unescaped. */
    public String value() {
        return String.join("/", segments);
    }

    /** Segments with '\' and '/' escaped by a backslash, joined by "/". */
    public String escapedValue() {
        return segments.stream().map(s -> s.replace("\\", "\\\\").replace("/", "\\/")).collect(Collectors.joining("/"));
    }

    /** Inverse of escapedValue; "" gives no segments. */
    public static ZeePath parse(String escapedValue) {
        List<String> segments = new ArrayList<>();
        if (escapedValue.isEmpty()) {
            return new ZeePath(segments);
        }
        StringBuilder segment = new StringBuilder();
        for (int i = 0; i < escapedValue.length(); i++) {
            char c = escapedValue.charAt(i);
            if (c == '\\' && i + 1 < escapedValue.length()) {
                segment.append(escapedValue.charAt(++i));
            } else if (c == '/') {
                segments.add(segment.toString());
                segment.setLength(0);
            } else {
                segment.append(c);
            }
        }
        segments.add(segment.toString());
        return new ZeePath(segments);
    }

    @Override
    public String toString() {
        return escapedValue();
    }
}
