/*
 * Describes the SAP BusinessObjects source connector and builds its instances. configuration()
 * declares the property form: connection, paging, filter, proxy and trust-store sections, plus the
 * technical metadata keys the connector reports. newConnector reads those same properties back
 * from the PropertyValueMap. It builds the name and universe-path filters, the logon handler,
 * proxy and trust-store settings, and wires them into a RestClient. That client is wrapped in a
 * BusinessObjectClient with a page size and handed to a new BusinessObjectConnector. A
 * RestClientConfigException raised while building is turned into a
 * ConnectorConfigurationException.
 */
package almero.connector.sap.bo;

import java.math.BigDecimal;
import java.util.UUID;

import org.pf4j.Extension;

import almero.connector.ConnectorConfigurationException;
import almero.connector.commons.api.TrustStoreConfig;
import almero.connector.commons.configuration.PagingConfiguration;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestClientConfigException;
import almero.connector.commons.http.client.RestClientConfiguration;
import almero.connector.commons.http.client.auth.BasicAuthConfiguration;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.proxy.Proxy;
import almero.connector.commons.proxy.ProxyCommonConfiguration;
import almero.connector.filter.FilterConfiguration;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.jdk.JConnectorFactory;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.sap.SapMetadata;
import almero.connector.sap.bo.client.BusinessObjectAuthHandler;
import almero.connector.sap.bo.client.BusinessObjectClient;
import almero.connector.sap.bo.client.BusinessObjectNameFilter;
import almero.connector.sap.bo.client.BusinessObjectUniversePathFilter;
import almero.connector.source.ConnectorId;
import almero.connector.source.ConnectorType;
import almero.connector.spi.SourceConnectorConfiguration;

@Extension
public class BusinessObjectConnectorFactory extends JConnectorFactory {
    private static final SimpleLogger log = SimpleLogger.of(BusinessObjectConnectorFactory.class);
    private static final ConnectorId CONNECTOR_ID = new ConnectorId("sap-bo");
    /**
     * Used when FETCH_PAGE_SIZE is not configured, so the BusinessObjectClient built here always
     * gets a non-null limit.
     */
    private static final Long DEFAULT_PAGE_SIZE = 50L;

    @Override
    public SourceConnectorConfiguration configuration() {
        // Every property placed in the form here is read back in newConnector, so a property added
        // or removed must be handled in both places. The form identifier is a literal UUID, so
        // each call yields the same identifier.
        return ConnectorBuilders.sourceConnectorConfiguration(CONNECTOR_ID)
                .connectorType(ConnectorType.visualization())
                .connectorClass(BusinessObjectConnector.class)
                .dataStorageForm(ConnectorBuilders.sourcePropertyForm(UUID.fromString("c0c3efe9-ca44-47e9-9023-d689d30e4731"))
                        .label("Parameters")
                        .section(ConnectorBuilders.sourceSection("Connection")
                                .property(RestClientConfiguration.API_ENDPOINT)
                                .property(BasicAuthConfiguration.USERNAME)
                                .property(BasicAuthConfiguration.PASSWORD)
                                .property(BusinessObjectConfiguration.AUTH_TYPE)
                                .property(RestClientConfiguration.TIMEOUT)
                                .build())
                        .section(PagingConfiguration.section())
                        .section(ConnectorBuilders.sourceSection("Filter")
                                .property(FilterConfiguration.filterConf())
                                .build())
                        .section(ProxyCommonConfiguration.section())
                        .section(TrustStoreConfig.section())
                        .build())
                .technicalMetadata(SapMetadata.SAP_UUID)
                .technicalMetadata(SapMetadata.PATH)
                .technicalMetadata(SapMetadata.TYPE)
                .technicalMetadata(SapMetadata.UPDATED_AT)
                .technicalMetadata(SapMetadata.FORMULA_LABEL)
                .technicalMetadata(SapMetadata.ROW_COUNT)
                .technicalMetadata(SapMetadata.REPORT_NB)
                .itemCode("visualization")
                .build();
    }

    @Override
    public BusinessObjectConnector newConnector(PropertyValueMap configuration, String name) {
        // The tracing context is named after the connector and passed to every log entry, both
        // filters and the RestClient.
        var ctx = TracingContext.newConnector(name);
        log.entry("sap_business_object_new_connector").context(ctx).info();
        try {
            // The BigDecimal timeout is cut to a long by longValue, so 30.9 becomes 30. When it is
            // unset it stays null, is passed as null to the RestClient builder, and is not logged.
            var timeout = configuration.get(RestClientConfiguration.TIMEOUT).map(BigDecimal::longValue).orElse(null);
            if (timeout != null)
                log.entry("sap_business_object_timeout_config").context(ctx).with("custom_http_client_timeout", timeout).info();

            // A configured 200 gives limit=200 on every list request; an absent value gives 50.
            Long fetchPageSize = configuration.get(PagingConfiguration.FETCH_PAGE_SIZE).map(BigDecimal::longValue).orElse(DEFAULT_PAGE_SIZE);
            var businessObjectNameFilter = BusinessObjectNameFilter.of(ctx, configuration);
            var businessObjectUniverseItemPathFilter = BusinessObjectUniversePathFilter.of(ctx, configuration);
            String endpoint = configuration.getRequired(RestClientConfiguration.API_ENDPOINT);
            // The auth handler builder raises RestClientConfigException when the endpoint is not a
            // valid URI, or through throwConfigException when the endpoint, username or password
            // is missing. Both cases end in the catch below.
            BusinessObjectAuthHandler authHandler = BusinessObjectAuthHandler.builder().configuration(configuration).build();
            Proxy proxy = Proxy.builder().configuration(configuration).build();
            TrustStoreConfig trustStore = TrustStoreConfig.of(configuration);
            RestClient restClient = RestClient.builder(ctx, "sap_business_object_rest_client")
                    .configuration(configuration)
                    .endpoint(endpoint)
                    .authHandler(authHandler)
                    .proxy(proxy)
                    .trustStoreConfig(trustStore)
                    .timeout(timeout)
                    .build();
            log.entry("sap_business_object_rest_client_config").context(ctx)
                    .with("endpoint", endpoint)
                    .with("proxy", proxy)
                    .with("truststore", trustStore)
                    .with("fetch_page_size", fetchPageSize).info();
            // The client uses the same page size that was logged above for every documents and
            // universes page.
            BusinessObjectClient client = new BusinessObjectClient(restClient, fetchPageSize);

            // The connector receives the client together with both filters, which it applies to
            // the items the client returns.
            return new BusinessObjectConnector(name, client, businessObjectNameFilter, businessObjectUniverseItemPathFilter);
        } catch (RestClientConfigException e) {
            // If the rest client is not properly configured
            throw log.entry("sap_business_object_invalid_rest_client_config").context(ctx).exception(ConnectorConfigurationException::new);
        }
    }
}
