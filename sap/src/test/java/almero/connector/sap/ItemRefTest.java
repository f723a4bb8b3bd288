/*
 * Checks that path segments parse into item references for the Business Objects and Analytics
 * Cloud parsers, and that DataSourceType resolves names. In the Business Objects tests, one
 * segment gives a document and "universe" plus an id gives a universe, while three segments or an
 * unknown label throw. The Analytics Cloud parser accepts only a label followed by an id.
 */
package almero.connector.sap;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import almero.connector.commons.log.TracingContext;
import almero.connector.commons.zeepath.InvalidZeePathException;
import almero.connector.sap.bo.client.model.DataSourceType;
import almero.connector.source.ZeePath;

class ItemRefTest {

    private static ZeePath path(String... segments) {
        return ZeePath.of(List.of(segments));
    }

    /**
     * Both parsers belong to classes named ItemRef in different packages, so these helpers use
     * fully qualified names. Each helper builds a tracing context from the path and passes it to
     * parse with the same path.
     */
    private static almero.connector.sap.bo.client.model.ItemRef bo(ZeePath path) throws InvalidZeePathException {
        return almero.connector.sap.bo.client.model.ItemRef.parse(TracingContext.extractItem("c", path), path);
    }

    private static almero.connector.sap.sac.client.model.ItemRef sac(ZeePath path) throws InvalidZeePathException {
        return almero.connector.sap.sac.client.model.ItemRef.parse(TracingContext.extractItem("c", path), path);
    }

    @Test
    void businessObjectsPaths() throws Exception {
        var document = bo(path("5001"));
        assertEquals("DOCUMENT 5001", document.getItemType().name() + " " + document.getItemId());
        var universe = bo(path("universe", "6001"));
        assertEquals("UNIVERSE 6001", universe.getItemType().name() + " " + universe.getItemId());
        assertThrows(InvalidZeePathException.class, () -> bo(path("universe", "6001", "x")));
        assertThrows(InvalidZeePathException.class, () -> bo(path("report", "1")));
    }

    @Test
    void analyticsCloudPaths() throws Exception {
        var model = sac(path("model", "M1"));
        // The expected text needs the type to print as its lower-case label, "model".
        assertEquals("model M1", model.getType() + " " + model.getId());
        // A single segment fails the two-segment check in the Analytics Cloud parser. The Business
        // Objects parser accepts a single segment as a document.
        assertThrows(InvalidZeePathException.class, () -> sac(path("M1")));
        // "report" is not a known type label, so the ParseException from the label lookup becomes
        // an InvalidZeePathException.
        assertThrows(InvalidZeePathException.class, () -> sac(path("report", "M1")));
    }

    @Test
    void dataSourceTypeLookup() {
        // The test expects a mixed-case name to match, and null or an unrecognized name to give
        // UNKNOWN.
        assertEquals(DataSourceType.UNV, DataSourceType.fromValue("UnV"));
        assertEquals(DataSourceType.UNKNOWN, DataSourceType.fromValue(null));
        assertEquals(DataSourceType.UNKNOWN, DataSourceType.fromValue("olap"));
    }
}
