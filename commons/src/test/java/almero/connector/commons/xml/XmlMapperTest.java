/*
 * Checks XmlMapper end to end. A record is written, matched on its serialized date element and
 * read back equal, in both compact and indented form. Unknown and absent elements are read
 * leniently, and failures are wrapped in XmlDeserializationException.
 */
package almero.connector.commons.xml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class XmlMapperTest {

    /**
     * Mixes a plain string, an Optional, a LocalDate and a list, so one round trip covers each
     * kind of mapping.
     */
    record Doc(String name, Optional<String> note, LocalDate created, List<String> tags) {
    }

    @Test
    void writesAndReadsBack() {
        Doc doc = new Doc("a", Optional.of("n"), LocalDate.of(2024, 5, 1), List.of("x", "y"));
        String xml = new String(XmlMapper.of().writeAsBytes(doc), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<created>2024-05-01</created>"), xml);
        assertEquals(doc, XmlMapper.of().readValue(xml, Doc.class));

        String pretty = XmlMapper.of().prettyPrint(doc, 2);
        // The expected prefix fixes the layout: with indent 2 the root starts two spaces in and
        // its children four.
        assertTrue(pretty.startsWith("  <Doc>\n    <name>a</name>"), pretty);
        assertEquals(doc, XmlMapper.of().readValue(pretty, Doc.class));

        // The unknown extra element is skipped, and the absent note and created read as
        // Optional.empty and null. A single tags element reads as a one-item list.
        Doc lenient = XmlMapper.of().readValue("<Doc><name>b</name><extra>1</extra><tags>x</tags></Doc>", Doc.class);
        assertEquals(new Doc("b", Optional.empty(), null, List.of("x")), lenient);
    }

    @Test
    void wrapsErrorsNamingTheSource(@TempDir Path dir) {
        assertThrows(XmlDeserializationException.class, () -> XmlMapper.of().readValue("<Doc><name>", Doc.class));

        File missing = dir.resolve("missing.xml").toFile();
        XmlDeserializationException e = assertThrows(XmlDeserializationException.class,
                () -> XmlMapper.of().readValue(missing, Doc.class));
        // The message must name the missing file, and the original failure must be kept as the
        // cause.
        assertTrue(e.getMessage().contains(missing.toString()), e.getMessage());
        assertNotNull(e.getCause());
    }
}
