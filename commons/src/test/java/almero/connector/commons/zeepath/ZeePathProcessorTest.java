/*
 * Drives a ZeePathProcessor through its three outcomes. A path that parses and passes the filter
 * is processed; a parsed value the filter rejects yields the default. A path whose parser throws
 * InvalidZeePathException also yields the default instead of propagating the exception.
 */
package almero.connector.commons.zeepath;

import java.util.List;

import org.junit.jupiter.api.Test;

import almero.connector.commons.log.TracingContext;
import almero.connector.source.ZeePath;

import static org.junit.jupiter.api.Assertions.*;

class ZeePathProcessorTest {

    @Test
    void parsesFiltersAndProcessesZeePaths() {
        ZeePathProcessor<String, String> processor = ZeePathProcessor.<String>builder("test_extract")
                .parser((ctx, path) -> {
                    List<String> segments = ZeePaths.segments(path);
                    // Only two-segment paths whose first segment is story parse; the second
                    // segment becomes the value.
                    if (segments.size() != 2 || !segments.get(0).equals("story")) {
                        throw new InvalidZeePathException("not a story: " + path);
                    }
                    return segments.get(1);
                })
                .filter(id -> !id.equals("0"))
                .processor(id -> "story " + id)
                .defaultResult(() -> "none")
                .build();
        TracingContext ctx = TracingContext.extractItem("conn1", ZeePath.of(List.of("story", "42")));

        assertEquals("story 42", processor.process(ctx, ZeePath.of(List.of("story", "42"))));
        assertEquals("none", processor.process(ctx, ZeePath.of(List.of("story", "0"))));
        // The parser throws here, yet process still returns the default result.
        assertEquals("none", processor.process(ctx, ZeePath.of(List.of("model", "42"))));
    }
}
