/*
 * Tests JsonMapper's round trip of a record with Optional, date and list fields, its tolerance of
 * unknown fields and single values, and how it wraps read errors.
 */
package almero.connector.commons.json;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class JsonMapperTest {

    record Doc(String name, Optional<String> note, LocalDate created, List<String> tags) {
    }

    @Test
    void writesAndReadsBack() {
        Doc doc = new Doc("a", Optional.of("n"), LocalDate.of(2024, 5, 1), List.of("x", "y"));
        String json = JsonMapper.of().print(doc);
        // Dates are written as ISO strings, and a present Optional as its bare value.
        assertTrue(json.contains("\"created\":\"2024-05-01\""), json);
        assertTrue(json.contains("\"note\":\"n\""), json);
        assertEquals(doc, JsonMapper.of().readValue(json, Doc.class));

        // The unknown field is ignored, a scalar is accepted as a one-element list, and absent
        // fields become an empty Optional or null.
        Doc lenient = JsonMapper.of().readValue("{\"name\":\"b\",\"extra\":1,\"tags\":\"x\"}", Doc.class);
        assertEquals(new Doc("b", Optional.empty(), null, List.of("x")), lenient);
    }

    @Test
    void wrapsErrors(@TempDir Path dir) {
        JsonParsingException bad = assertThrows(JsonParsingException.class,
                () -> JsonMapper.of().readValue("{\"name\":", Doc.class));
        assertNotNull(bad.getCause());

        Path missing = dir.resolve("missing.json");
        JsonParsingException noFile = assertThrows(JsonParsingException.class,
                () -> JsonMapper.of().readFromFile(missing, Doc.class));
        // The message for a missing file includes its path.
        assertTrue(noFile.getMessage().contains(missing.toString()), noFile.getMessage());
    }
}
