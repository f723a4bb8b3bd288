/*
 * Registers the SAP Analytics Cloud source connector. configuration() describes the connector's
 * identity, its settings form and its technical metadata, and newConnector turns a filled-in
 * settings map into a SacConnector. newConnector reads the timeout, API endpoint, OAuth2, proxy
 * and trust store settings from that one map and builds a single RestClient from them. It then
 * hands that client, with a cache configuration, to SacRestApiClient, which the connector uses. A
 * RestClientConfigException is logged and rethrown as ConnectorConfigurationException, and any
 * other exception passes through unchanged.
 */
package almero.connector.sap.sac;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.UUID;

import org.pf4j.Extension;

import almero.connector.ConnectorConfigurationException;
import almero.connector.commons.api.TrustStoreConfig;
import almero.connector.commons.cache.ZeeCacheConfig;
import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestClientConfigException;
import almero.connector.commons.http.client.RestClientConfiguration;
import almero.connector.commons.http.client.auth.OAuth2AuthHandler;
import almero.connector.commons.http.client.auth.OAuth2Configuration;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.proxy.Proxy;
import almero.connector.commons.proxy.ProxyCommonConfiguration;
import almero.connector.jdk.ConnectorBuilders;
import almero.connector.jdk.JConnectorFactory;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.sap.SapMetadata;
import almero.connector.sap.sac.client.SacRestApiClient;
import almero.connector.source.ConnectorId;
import almero.connector.source.ConnectorType;
import almero.connector.spi.SourceConnectorConfiguration;

@Extension
public class SacConnectorFactory extends JConnectorFactory {
    private static final SimpleLogger log = SimpleLogger.of(SacConnectorFactory.class);
    private static final ConnectorId CONNECTOR_ID = new ConnectorId("sap-sac");

    @Override
    public SourceConnectorConfiguration configuration() {
        // The form exposes exactly the settings newConnector reads. The Connection section
        // supplies the endpoint, the OAuth2 handler settings and the timeout, while the proxy and
        // trust store sections are read back through Proxy.builder and TrustStoreConfig.of. The
        // technical metadata entries declare the SapMetadata keys for this connector.
        return ConnectorBuilders.sourceConnectorConfiguration(CONNECTOR_ID)
                .connectorType(ConnectorType.visualization())
                .connectorClass(SacConnector.class)
                .dataStorageForm(
                        ConnectorBuilders.sourcePropertyForm(UUID.fromString("4433e474-5453-4ecf-aafb-981853bf756b"))
                                .label("Parameters")
                                .section(ConnectorBuilders.sourceSection("Connection")
                                        .property(RestClientConfiguration.API_ENDPOINT)
                                        .property(OAuth2Configuration.OAUTH_ENDPOINT)
                                        .property(OAuth2Configuration.CLIENT_ID)
                                        .property(OAuth2Configuration.CLIENT_SECRET)
                                        .property(RestClientConfiguration.TIMEOUT)
                                        .build())
                                .section(ProxyCommonConfiguration.section())
                                .section(TrustStoreConfig.section())
                                .build())
                .technicalMetadata(SapMetadata.SAP_ID)
                .technicalMetadata(SapMetadata.URL)
                .technicalMetadata(SapMetadata.CREATED_AT)
                .technicalMetadata(SapMetadata.UPDATED_AT)
                .technicalMetadata(SapMetadata.CREATED_BY)
                .technicalMetadata(SapMetadata.UPDATED_BY)
                .itemCode("visualization")
                .build();
    }

    @Override
    public SacConnector newConnector(PropertyValueMap configuration, String name) {
        // One tracing context is created per connector and attached to every log entry here and to
        // the RestClient, so records from creating and using this connector can be correlated.
        TracingContext ctx = TracingContext.newConnector(name);
        log.entry("sap_analytics_cloud_new_connector")
                .context(ctx)
                .info();

        try {
            // The timeout is optional: when it is absent the value is null, and that null is
            // passed to the RestClient builder unchanged. A fractional value is truncated by
            // BigDecimal.longValue, so 30.9 becomes 30.
            Long timeout = configuration.get(RestClientConfiguration.TIMEOUT)
                    .map(BigDecimal::longValue)
                    .orElse(null);

            if (timeout != null) {
                log.entry("sap_analytics_cloud_timeout_config")
                        .context(ctx)
                        .with("custom_http_client_timeout", timeout)
                        .info();
            }

            // This configuration is built here but used only inside SacRestApiClient, where it
            // sets up the story cache with a 23-hour time to live.
            ZeeCacheConfig cacheConfig = ZeeCacheConfig.builder()
                    .path("[memory]")
                    .timeToLive(Duration.ofHours(23))
                    .build();

            String endpoint = configuration.getRequired(RestClientConfiguration.API_ENDPOINT);
            OAuth2AuthHandler authHandler = OAuth2AuthHandler.builder().configuration(configuration).build();

            Proxy proxy = Proxy.builder().configuration(configuration).build();
            TrustStoreConfig trustStore = TrustStoreConfig.of(configuration);

            // The endpoint goes both to the RestClient and, further down, to SacRestApiClient,
            // which only exposes it through getEndpoint.
            RestClient restClient = RestClient.builder(ctx, "sap_analytics_cloud_rest_client")
                    .configuration(configuration)
                    .endpoint(endpoint)
                    .authHandler(authHandler)
                    .proxy(proxy)
                    .trustStoreConfig(trustStore)
                    .timeout(timeout)
                    .build();

            log.entry("sap_analytics_cloud_rest_client_config")
                    .context(ctx)
                    .with("endpoint", endpoint)
                    .with("proxy", proxy)
                    .with("truststore", trustStore)
                    .info();

            SacRestApiClient client = new SacRestApiClient(restClient, endpoint, cacheConfig);

            return new SacConnector(name, client);

        } catch (RestClientConfigException e) {
            // Only RestClientConfigException is translated here, into a
            // ConnectorConfigurationException produced by the log entry, so an invalid client
            // setting makes connector creation fail with a logged cause.
            throw
                    log.entry("sap_analytics_cloud_invalid_rest_client_config")
                            .context(ctx)
                            .exception(ConnectorConfigurationException::new);
        }
    }
}
