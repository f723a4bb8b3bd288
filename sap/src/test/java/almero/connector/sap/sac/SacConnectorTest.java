/*
 * Runs the Analytics Cloud connector against a local SapServer with OAuth2 client credentials. The
 * token endpoint sits on the same server as the API. The tests cover the story inventory and the
 * extraction of a story into its models, its visualization and a BW import process. They also show
 * that one connector reuses a single stories call across extractions, and that a failed stories
 * call is not remembered as an empty list.
 */
package almero.connector.sap.sac;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import almero.connector.commons.http.client.RestClientConfiguration;
import almero.connector.commons.http.client.auth.OAuth2Configuration;
import almero.connector.jdk.LabeledUrl;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.sap.SapMetadata;
import almero.connector.source.SourceDataset;
import almero.connector.source.SourceItem;
import almero.connector.source.SourcePath;
import almero.connector.source.SourceProcess;
import almero.connector.source.SourceVisualization;
import almero.connector.source.ZeePath;
import almero.connector.stubs.sapserver.SapServer;

class SacConnectorTest {

    /**
     * Story ids present in the sap-data resources.
     */
    private static final String SALES = "E1A0C4B1F9D84D1B", CUSTOMERS = "F2B1D5C2A0E95E2C";
    private static SapServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = SapServer.start(0, Path.of(SacConnectorTest.class.getResource("/sap-data").toURI()));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static SacConnector connector() {
        return connector(server);
    }

    /**
     * Takes the server as an argument, so the failure test can point a connector at its own server
     * with broken data.
     */
    private static SacConnector connector(SapServer server) {
        String endpoint = "http://127.0.0.1:" + server.port();
        return new SacConnectorFactory().newConnector(PropertyValueMap.create()
                .put(RestClientConfiguration.API_ENDPOINT, endpoint)
                .put(OAuth2Configuration.OAUTH_ENDPOINT, endpoint + "/oauth/token")
                .put(OAuth2Configuration.CLIENT_ID, "scanner")
                .put(OAuth2Configuration.CLIENT_SECRET, "scanner-secret"), "sac");
    }

    private static ZeePath path(String... segments) {
        return ZeePath.of(List.of(segments));
    }

    /**
     * Counts only log entries equal to this exact method and path.
     */
    private static long storiesCalls() {
        return server.requests().stream().filter("GET /api/v1/stories"::equals).count();
    }

    @Test
    void inventoryListsStories() {
        assertEquals(List.of(
                        new SourcePath(path("story", SALES), "Sales Story"),
                        new SourcePath(path("story", CUSTOMERS), "Customer Story")),
                connector().inventory());
    }

    @Test
    void extractsStoriesFromOneCachedStoriesCall() {
        var connector = connector();
        // Taken after the connector is built. The final check expects one stories call to serve
        // both extractions.
        long before = storiesCalls();
        List<SourceItem> items = connector.extractItems(path("story", SALES));

        assertEquals(List.of("model/C7F1A2B3D4E5", "model/C8A9B0C1D2E3"), items.stream()
                .filter(SourceDataset.class::isInstance).map(i -> i.nativePath().value()).toList());
        // Relies on the model datasets coming first in the item list.
        assertEquals("BW sales model", items.get(0).name());
        assertEquals("C7F1A2B3D4E5", items.get(0).technicalMetadata().get(SapMetadata.SAP_ID).orElseThrow());

        SourceVisualization story = (SourceVisualization) items.stream()
                .filter(SourceVisualization.class::isInstance).findFirst().orElseThrow();
        assertEquals("Sales Story", story.name());
        assertEquals("story/" + SALES, story.nativePath().value());
        assertEquals("Sales against plan", story.description());
        assertEquals(List.of("model/C7F1A2B3D4E5", "model/C8A9B0C1D2E3"), story.embeddedDatasets());
        var metadata = story.technicalMetadata();
        // The story URL joins the endpoint, a tenant app path and the story id with mode=view, and
        // is labeled with the story name.
        assertEquals(new LabeledUrl(URI.create("http://127.0.0.1:" + server.port()
                        + "/sap/fpa/ui/tenants/a1b2c/app.html#/story&/s/" + SALES + "/?mode=view"), "Sales Story"),
                metadata.get(SapMetadata.URL).orElseThrow());
        assertEquals("2024-01-15 10:00:00 UTC", metadata.get(SapMetadata.CREATED_AT).orElseThrow());
        assertEquals("ANNA", metadata.get(SapMetadata.CREATED_BY).orElseThrow());
        assertEquals("2024-03-02 16:45:00 UTC", metadata.get(SapMetadata.UPDATED_AT).orElseThrow());
        assertEquals("BRUNO", metadata.get(SapMetadata.UPDATED_BY).orElseThrow());

        // only the model whose externalId names a BW query is imported by a process
        List<SourceProcess> processes = items.stream()
                .filter(SourceProcess.class::isInstance).map(SourceProcess.class::cast).toList();
        assertEquals(1, processes.size());
        SourceProcess process = processes.get(0);
        // The process is named after the model it fills, under the transformation prefix.
        assertEquals("transformation/C7F1A2B3D4E5", process.nativePath().value());
        // The input is a SapBwQuery path built from the query name in the model's externalId.
        assertEquals(path("SapBwQuery", "ZSALES_Q001"), process.itemReferenceIn().get(0).path());
        assertEquals(path("model", "C7F1A2B3D4E5"), process.itemReferenceOut().get(0).path());

        // a story without description, authors or dates, served from the cache
        List<SourceItem> customers = connector.extractItems(path("story", CUSTOMERS));
        // Only a model and the story come back. There is no process, because this model names no
        // BW query.
        assertEquals(List.of("C9D0E1F2A3B4", "Customer Story"), customers.stream().map(SourceItem::name).toList());
        // Both extractions together made exactly one stories call, so the second one used the
        // cached list.
        assertEquals(1, storiesCalls() - before);
    }

    @Test
    void failedStoriesCallIsNotCachedAsNoStories(@TempDir Path data) throws Exception {
        Path sapData = Path.of(SacConnectorTest.class.getResource("/sap-data").toURI());
        Files.copy(sapData.resolve("users.properties"), data.resolve("users.properties"));
        Path story = Files.createDirectories(data.resolve("sac/stories")).resolve(CUSTOMERS + ".json");
        Files.writeString(story, "{");
        var failing = SapServer.start(0, data);
        try {
            var connector = connector(failing);
            // Inventory passes the failure on as an exception.
            assertThrows(RuntimeException.class, connector::inventory);
            // Extraction does not throw. It gives no items.
            assertEquals(List.of(), connector.extractItems(path("story", CUSTOMERS)));
            // Restoring the valid file lets the next call succeed. The two items show that the
            // earlier failure was not cached as "no stories".
            Files.copy(sapData.resolve("sac/stories/" + CUSTOMERS + ".json"), story, StandardCopyOption.REPLACE_EXISTING);
            assertEquals(2, connector.extractItems(path("story", CUSTOMERS)).size());
        } finally {
            failing.stop();
        }
    }
}
