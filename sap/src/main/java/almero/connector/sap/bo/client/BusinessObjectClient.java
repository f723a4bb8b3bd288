/*
 * Reads the SAP BusinessObjects Raylight REST resources as XML through a shared RestClient:
 * documents, document details, data providers, and universes with their details. Document and
 * universe lists are exposed as streams built with PaginatedIterable.byOffset. Each page comes
 * from a private method that sends an offset and, if a page size is set, a limit. A failure while
 * fetching a page is wrapped in BusinessObjectClientException and thrown to the stream's consumer.
 * The detail lookups log any failure and return null or Optional.empty(), so callers must check
 * their results. A 404 on the documents list gives an empty page instead of an error.
 */
package almero.connector.sap.bo.client;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.collection.PaginatedIterable;
import almero.connector.commons.http.client.HttpNotFoundException;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestOptions;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;
import almero.connector.sap.bo.client.model.xml.DataProvider;
import almero.connector.sap.bo.client.model.xml.DataProviders;
import almero.connector.sap.bo.client.model.xml.Document;
import almero.connector.sap.bo.client.model.xml.Documents;
import almero.connector.sap.bo.client.model.xml.Universe;
import almero.connector.sap.bo.client.model.xml.Universes;

public class BusinessObjectClient {

    private static final SimpleLogger log = SimpleLogger.of(BusinessObjectClient.class);
    private final RestClient restClient;
    /**
     * Page size sent as the limit parameter; null leaves limit out of the query.
     */
    private final Long fetchPageSize;

    // -- API URLs (requested in xml format) --
    private static final String API_PREFIX = "/biprws/raylight/v1";
    /**
     * The %s placeholders are filled by String.format with raw ids. Document "123" and data
     * provider "DP0" give /biprws/raylight/v1/documents/123/dataproviders/DP0.
     */
    private static final String API_UNIVERSES = API_PREFIX + "/universes";
    private static final String API_UNIVERSE_DETAILS = API_PREFIX + "/universes/%s";
    private static final String API_DOCUMENTS = API_PREFIX + "/documents";
    private static final String API_DOCUMENT_DETAILS = API_PREFIX + "/documents/%s";
    private static final String API_DOCUMENT_DP = API_PREFIX + "/documents/%s/dataproviders";
    private static final String API_DOCUMENT_DP_DETAILS = API_PREFIX + "/documents/%s/dataproviders/%s";

    public BusinessObjectClient(@NotNull RestClient restClient, @Nullable Long fetchPageSize) {
        this.restClient = restClient;
        this.fetchPageSize = fetchPageSize;
    }

    /**
     * Streams all documents, fetched page by page.
     *
     * @param ctx
     * @return Document stream
     */
    @NotNull
    public Stream<Document> getDocumentList(TracingContext ctx) {
        // PaginatedIterable.byOffset supplies the offset for each page request; every call to
        // getDocuments returns one page.
        return PaginatedIterable.byOffset(offset -> getDocuments(ctx, offset)).stream();
    }

    /** Retrieve one page of the Document List
     *
     * @param ctx
     * @param offset
     * @return Document List, empty if none found
     */
    @NotNull
    private List<Document> getDocuments(@NotNull TracingContext ctx, int offset) {

        // With page size 50 and offset 100, the query is limit=50&offset=100 in that order; with a
        // null page size it is only offset=100.
        List<Pair<String, String>> queryParams = fetchPageSize == null
            ? List.of(Pair.of("offset", String.valueOf(offset)))
            : List.of(
            Pair.of("limit", String.valueOf(fetchPageSize)),
            Pair.of("offset", String.valueOf(offset))
        );

        log.entry("sap_business_object_get_documents_start")
                .context(ctx)
                .with("offset", offset)
                .with("limit", fetchPageSize)
                .debug();
        try {
            // A null body, or a body without a document list, falls through to the empty list at
            // the end.
            Documents documents = restClient.get(ctx, API_DOCUMENTS, queryParams, Documents.class, RestOptions.XML);

            // No list of document
            if (documents == null || documents.getDocuments() == null) {
                log.entry("sap_business_object_no_document_found")
                        .context(ctx)
                        .with("offset", offset)
                        .debug();
            }
            else {
                log.entry("sap_business_object_get_documents_success")
                        .context(ctx)
                        .with("offset", offset)
                        .with("document_count", documents.getDocuments().size())
                        .debug();

                // Success
                return documents.getDocuments();
            }
        }
        // HTTP 404 is treated as the end of the items
        catch (HttpNotFoundException e) {
            // Logged only as a warning, and the method then returns an empty page.
            log.entry("sap_business_object_get_documents_no_more_items").context(ctx).warn();
        }
        catch (Exception e) {
            log.entry("sap_business_object_get_documents_failed").context(ctx).error(e);
            // Any other failure aborts the page with the offset in the message, and the exception
            // reaches whoever consumes the stream.
            throw new BusinessObjectClientException("Failed fetching the documents at offset " + offset, e);
        }

        // No list of document
        return List.of();
    }

    /**
     * Extract more informations about the given document
     *
     * @param ctx
     * @param documentId: id of the document
     * @return DocumentDetails
     */
    @Nullable
    public Document getDocumentDetails(TracingContext ctx, @NotNull String documentId) {
        log.entry("sap_business_object_get_document_details_start").context(ctx).with("document_id", documentId).debug();
        try {
            // A document whose reports are null is treated as not found, and the method returns
            // null.
            Document documentDetails = restClient.get(ctx, String.format(API_DOCUMENT_DETAILS, documentId), Document.class, RestOptions.XML);

            // If the document details are not found or empty, skip it
            if (documentDetails == null || documentDetails.getReports() == null) {
                log.entry("sap_business_object_document_no_document_details_found").context(ctx).with("document_id", documentId).debug();
            }
            else {
                return documentDetails;
            }
        }
        catch (Exception e) {
            // Failures are swallowed here, so a failed lookup affects only this document and
            // returns null.
            log.entry("sap_business_object_document_get_document_details_failed").context(ctx).with("document_id", documentId).error(e);
        }

        return null;
    }

    /**
     * Retrieve all Data Providers of a given document.
     *
     * @param ctx
     * @param documentId: id of the document
     * @return Data Providers, empty if none found or on failure
     */
    public Optional<DataProviders> getDataProviders(TracingContext ctx, @NotNull String documentId) {

        log.entry("sap_business_object_get_document_data_providers_start").context(ctx).with("document_id", documentId).debug();

        try {
            // Retrieve the data providers linked to the document
            DataProviders dataProviders = restClient.get(ctx, String.format(API_DOCUMENT_DP, documentId), DataProviders.class, RestOptions.XML);

            // If no data provider is found, ignore it
            if (dataProviders == null) {
                log.entry("sap_business_object_no_document_data_providers_found").context(ctx).warn();
            }
            else {
                log.entry("sap_business_object_get_document_data_providers_success")
                        .context(ctx)
                        .with("document_id", documentId)
                        .with("data_providers_nb", dataProviders.getDataProviders().size())
                        .debug();
                return Optional.of(dataProviders);
            }
        }
        catch (Exception e) {
            // Any exception in this block, including one thrown while reading the provider count,
            // is logged and gives Optional.empty().
            log.entry("sap_business_object_get_document_data_providers_failed").context(ctx).error(e);
        }

        return Optional.empty();
    }

    /**
     * Retrieve more details about a specific data provider
     *
     * @param ctx
     * @param documentId: id of the document
     * @param dataProviderId: data provider of the document
     * @return DataProvider details
     */
    @Nullable
    public DataProvider getDataProvider(TracingContext ctx, @NotNull String documentId,  @NotNull String dataProviderId) {
        log.entry("sap_business_object_get_document_data_provider_details_start")
                .context(ctx)
                .with("document_id", documentId)
                .with("data_provider_id", dataProviderId)
                .debug();
        try {
            // Both ids fill the two placeholders in order: document first, then data provider.
            DataProvider dataProviderDetails = restClient.get(ctx, String.format(API_DOCUMENT_DP_DETAILS, documentId, dataProviderId), DataProvider.class, RestOptions.XML);

            // If no data provider details are found, ignore it
            if (dataProviderDetails != null) {
                log.entry("sap_business_object_get_document_data_provider_details_success")
                        .context(ctx)
                        .with("document_id", documentId)
                        .with("data_provider_id", dataProviderId)
                        .debug();
                return dataProviderDetails;
            }
            else {
                log.entry("sap_business_object_no_document_data_provider_details_found")
                        .context(ctx)
                        .with("document_id", documentId)
                        .with("data_provider_id", dataProviderId)
                        .warn();
            }
        }
        catch (Exception e) {
            log.entry("sap_business_object_get_document_data_provider_details_failed")
                    .context(ctx)
                    .with("document_id", documentId)
                    .with("data_provider_id", dataProviderId)
                    .error(e);
        }

        // Reached on a null body or after any exception, so null covers both "not found" and
        // "failed".
        return null;
    }

    /**
     * Streams all universes, fetched page by page.
     *
     * @param ctx
     * @return Universe stream
     */
    @NotNull
    public Stream<Universe> getUniverseList(TracingContext ctx) {
        return PaginatedIterable.byOffset(offset -> getUniverses(ctx, offset)).stream();
    }

    @NotNull
    private List<Universe> getUniverses(@NotNull TracingContext ctx, int offset) {

        // Built the same way as in getDocuments: limit comes first and only when a page size is
        // set.
        List<Pair<String, String>> queryParams = fetchPageSize == null
                ? List.of(Pair.of("offset", String.valueOf(offset)))
                : List.of(
                Pair.of("limit", String.valueOf(fetchPageSize)),
                Pair.of("offset", String.valueOf(offset))
        );

        log.entry("sap_business_object_get_universes_start").context(ctx).with("query_params", queryParams).debug();
        try {
            // Unlike getDocuments, there is no separate not-found branch here; every exception
            // goes to the catch below and is rethrown.
            Universes universes = restClient.get(ctx, API_UNIVERSES, queryParams, Universes.class, RestOptions.XML);

            if (universes != null && universes.getUniverses() != null) {
                log.entry("sap_business_object_get_universes_success")
                        .context(ctx)
                        .with("universe_count", universes.getUniverses().size())
                        .debug();
                return universes.getUniverses();
            }

            // A null body or list is logged as a warning and gives an empty page.
            log.entry("sap_business_object_no_universes_found").context(ctx).warn();
        }
        catch (Exception e) {
            log.entry("sap_business_object_get_universes_failed").context(ctx).with("offset", offset).error(e);
            throw new BusinessObjectClientException("Failed fetching the universes at offset " + offset, e);
        }

        return List.of();
    }

    /**
     * Get more details on a specific Universe
     *
     * @param ctx
     * @param dataSourceId: id of the data source to extract
     * @return Universe details
     */
    @Nullable
    public Universe getUniverseDetails(TracingContext ctx, @NotNull String dataSourceId) {
        log.entry("sap_business_object_get_universe_details").context(ctx).with("data_source_id", dataSourceId).debug();
        try {
            // The data source id fills the universe placeholder.
            Universe universeDetails = restClient.get(ctx, String.format(API_UNIVERSE_DETAILS, dataSourceId), Universe.class, RestOptions.XML);
            if (universeDetails != null) {
                return universeDetails;
            } else {
                log.entry("sap_business_object_no_universe_data_found").context(ctx).with("data_source_id", dataSourceId).warn();
            }
        }
        catch (Exception e) {
            log.entry("sap_business_object_get_universe_failed").context(ctx).with("data_source_id", dataSourceId).error(e);
        }

        // Null on a missing body or after any logged exception.
        return null;
    }

}
