/*
 * Runs the Business Objects connector and client against a local SapServer that serves the
 * sap-data test resources. All tests share one server, which is started once and stopped once. The
 * tests cover rejected configuration, paged and filtered inventory, listing without a page size,
 * and extraction of a document and a universe into source items with metadata and lineage. The
 * server keeps a log of every request across tests, so call counts are taken as the difference
 * between a count before and a count after.
 */
package almero.connector.sap.bo;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import almero.connector.ConnectorConfigurationException;
import almero.connector.commons.configuration.PagingConfiguration;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestClientConfiguration;
import almero.connector.commons.http.client.auth.BasicAuthConfiguration;
import almero.connector.filter.FilterConfiguration;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.sap.SapMetadata;
import almero.connector.sap.bo.client.BusinessObjectAuthHandler;
import almero.connector.sap.bo.client.BusinessObjectClient;
import almero.connector.sap.bo.client.model.xml.Document;
import almero.connector.source.SourceDataset;
import almero.connector.source.SourceField;
import almero.connector.source.SourceItem;
import almero.connector.source.SourcePath;
import almero.connector.source.SourceProcess;
import almero.connector.source.SourceVisualization;
import almero.connector.source.ZeePath;
import almero.connector.stubs.sapserver.SapServer;

class BusinessObjectConnectorTest {

    /**
     * Shared by every test, so its request log builds up over the whole class.
     */
    private static SapServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which server.port() reads back. The resource
        // folder is turned into a Path through its URI.
        server = SapServer.start(0, Path.of(BusinessObjectConnectorTest.class.getResource("/sap-data").toURI()));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Builds a fresh map on each call, so entries that one test adds never reach another. Tests
     * that need paging or a filter add those settings on top.
     */
    private static PropertyValueMap settings() {
        return PropertyValueMap.create()
                .put(RestClientConfiguration.API_ENDPOINT, "http://127.0.0.1:" + server.port())
                .put(RestClientConfiguration.TIMEOUT, BigDecimal.TEN)
                .put(BasicAuthConfiguration.USERNAME, "Administrator")
                .put(BasicAuthConfiguration.PASSWORD, "Secret1")
                .put(BusinessObjectConfiguration.AUTH_TYPE, "secEnterprise");
    }

    private static ZeePath path(String... segments) {
        return ZeePath.of(List.of(segments));
    }

    @Test
    void newConnectorWithoutUsernameFails() {
        // The username and the auth type are both missing. The test expects the factory to fail
        // while it builds the connector, before any request is made.
        PropertyValueMap noUsername = PropertyValueMap.create()
                .put(RestClientConfiguration.API_ENDPOINT, "http://127.0.0.1:" + server.port())
                .put(BasicAuthConfiguration.PASSWORD, "Secret1");
        assertThrows(ConnectorConfigurationException.class,
                () -> new BusinessObjectConnectorFactory().newConnector(noUsername, "bo"));
    }

    @Test
    void inventoryPagesDocumentsAndFiltersThemByName() {
        // Taken before the connector is built, because other tests have already logged requests.
        long before = documentListCalls();
        // A page size of 2 and a filter whose "~" operator must match the whole name. The expected
        // list drops document 5002. It keeps the universe even though "eFashion.unx" does not
        // match the pattern.
        var connector = new BusinessObjectConnectorFactory().newConnector(settings()
                .put(PagingConfiguration.FETCH_PAGE_SIZE, BigDecimal.valueOf(2))
                .put(FilterConfiguration.filterConf(), "name ~ 'Sales.*'"), "bo");

        assertEquals(List.of(
                        new SourcePath(path("5001"), "Sales Overview"),
                        new SourcePath(path("5003"), "Sales Forecast"),
                        new SourcePath(path("universe", "6001"), "eFashion.unx")),
                connector.inventory());
        // 3 documents by 2: offsets 0, 2 and the empty page at 3
        assertEquals(3, documentListCalls() - before);
    }

    /**
     * Compares whole log entries for equality, so it counts only requests recorded as exactly this
     * method and path.
     */
    private static long documentListCalls() {
        return server.requests().stream().filter("GET /biprws/raylight/v1/documents"::equals).count();
    }

    @Test
    void clientWithoutFetchSizeListsAllDocumentsWithoutLimit() {
        var ctx = TracingContext.inventory("bo");
        // Wires the REST client by hand with the same settings, so BusinessObjectClient can be
        // built with a null second argument and no connector around it.
        var restClient = RestClient.builder(ctx, "bo").configuration(settings())
                .endpoint("http://127.0.0.1:" + server.port())
                .authHandler(BusinessObjectAuthHandler.builder().configuration(settings()).build()).build();
        // All three documents come back, including 5002 that the filtered inventory dropped.
        assertEquals(List.of("5001", "5002", "5003"),
                new BusinessObjectClient(restClient, null).getDocumentList(ctx).map(Document::getId).toList());
    }

    @Test
    void extractsDocumentWithDataProvidersAndUniverseLineage() {
        // Default settings: no filter and no page size.
        var connector = new BusinessObjectConnectorFactory().newConnector(settings(), "bo");
        List<SourceItem> items = connector.extractItems(path("5001"));

        SourceVisualization document = only(items, SourceVisualization.class);
        assertEquals("Sales Overview", document.name());
        // A document's native path is its bare id, unlike the "universe/6001" form of a universe.
        assertEquals("5001", document.nativePath().value());
        assertEquals("Revenue by store", document.description());
        assertEquals(List.of("data_provider/5001.DP0", "data_provider/5001.DP1"), document.embeddedDatasets());
        var metadata = document.technicalMetadata();
        assertEquals("AaGwXqN0ZiBCoVXVpdnL8Uo", metadata.get(SapMetadata.SAP_UUID).orElseThrow());
        assertEquals("Public Folders/Sales", metadata.get(SapMetadata.PATH).orElseThrow());
        // Timestamps come back as text in "yyyy-MM-dd HH:mm:ss UTC" form.
        assertEquals("2024-03-12 09:15:00 UTC", metadata.get(SapMetadata.UPDATED_AT).orElseThrow());
        assertEquals(BigDecimal.valueOf(2), metadata.get(SapMetadata.REPORT_NB).orElseThrow());

        List<SourceDataset> datasets = items.stream()
                .filter(SourceDataset.class::isInstance).map(SourceDataset.class::cast).toList();
        assertEquals(List.of("data_provider/5001.DP0", "data_provider/5001.DP1"),
                datasets.stream().map(d -> d.nativePath().escapedValue()).toList());
        // Relies on the providers coming back in order, DP0 then DP1.
        SourceDataset sales = datasets.get(0);
        assertEquals("Sales Query", sales.name());
        assertEquals(List.of("City", "Sales revenue"), sales.fields().stream().map(SourceField::name).toList());
        SourceField city = sales.fields().get(0);
        assertEquals("String", city.dataType());
        assertEquals("City of the store", city.description());
        // The field's formula label is the field name in square brackets.
        assertEquals("[City]", city.technicalMetadata().get(SapMetadata.FORMULA_LABEL).orElseThrow());
        assertEquals("UNX", sales.technicalMetadata().get(SapMetadata.TYPE).orElseThrow());
        assertEquals(BigDecimal.valueOf(1250), sales.technicalMetadata().get(SapMetadata.ROW_COUNT).orElseThrow());
        assertEquals("2024-03-12 09:10:00 UTC", sales.technicalMetadata().get(SapMetadata.UPDATED_AT).orElseThrow());
        assertEquals("EXCEL", datasets.get(1).technicalMetadata().get(SapMetadata.TYPE).orElseThrow());

        // only the universe-based provider (DP0) is loaded by a process; DP1 comes from Excel
        SourceProcess process = only(items, SourceProcess.class);
        // Uses the same document.provider suffix as the dataset it loads, under the data_process
        // prefix.
        assertEquals("data_process/5001.DP0", process.nativePath().value());
        // Lineage runs from the universe path into the process, and from the process out to the
        // DP0 dataset's native path.
        assertEquals(List.of(path("universe", "6001")), process.itemReferenceIn().stream().map(r -> r.path()).toList());
        assertEquals(List.of(sales.nativePath()), process.itemReferenceOut().stream().map(r -> r.path()).toList());
    }

    @Test
    void extractsUniverseWithFieldsOfNestedFolders() {
        var connector = new BusinessObjectConnectorFactory().newConnector(settings(), "bo");
        // Extracting a universe yields one dataset only, with no process or visualization.
        List<SourceItem> items = connector.extractItems(path("universe", "6001"));

        SourceDataset universe = only(items, SourceDataset.class);
        assertEquals(1, items.size());
        assertEquals("eFashion.unx", universe.name());
        assertEquals("universe/6001", universe.nativePath().value());
        assertEquals("Universes/Sales", universe.technicalMetadata().get(SapMetadata.PATH).orElseThrow());
        // Fields in nested folders are flattened into one list, and their order is kept.
        assertEquals(List.of("City", "Store name", "Sales revenue"),
                universe.fields().stream().map(SourceField::name).toList());
        SourceField nested = universe.fields().get(1);
        assertEquals("String", nested.dataType());
        // Each step is written as name|kind, and steps are joined by a single backslash (written
        // "\\" in Java source). The path leads from the top folder down to the dimension.
        assertEquals("Store|folder\\Store details|folder\\Store name|dimension",
                nested.technicalMetadata().get(SapMetadata.PATH).orElseThrow());
    }

    /**
     * The failure message prints every item, so a wrong count shows what was actually extracted.
     */
    private static <T extends SourceItem> T only(List<SourceItem> items, Class<T> type) {
        List<T> found = items.stream().filter(type::isInstance).map(type::cast).toList();
        assertEquals(1, found.size(), type.getSimpleName() + " in " + items);
        return found.get(0);
    }
}
