/*
 * Logs on to the BusinessObjects REST API in two steps and supplies the resulting token as a
 * request header. A GET on the logon endpoint returns an XML attribute template. The template is
 * filled with username, password and auth type and POSTed back. The LogonToken attribute in the
 * reply becomes the X-SAP-LogonToken header. The header list is cached in the token field and
 * reused until reset() clears it. The Builder fills the fields from a PropertyValueMap or from
 * setters and checks that the endpoint, username and password are all present.
 */
package almero.connector.sap.bo.client;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestClientConfigException;
import almero.connector.commons.http.client.RestClientConfiguration;
import almero.connector.commons.http.client.RestOptions;
import almero.connector.commons.http.client.RestRequest;
import almero.connector.commons.http.client.auth.AuthHandler;
import almero.connector.commons.http.client.auth.BasicAuthConfiguration;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.sap.bo.BusinessObjectConfiguration;
import almero.connector.sap.bo.client.model.xml.AttributeElement;
import almero.connector.sap.bo.client.model.xml.AuthAttributes;
import almero.connector.sap.bo.client.model.xml.AuthEntry;

/**
 * Logs on to the BO REST API and provides the obtained logon token as request header.
 */
public class BusinessObjectAuthHandler implements AuthHandler {

    private final static SimpleLogger log = SimpleLogger.of(BusinessObjectClient.class);

    private final static String SAP_BO_AUTH_HEADER = "X-SAP-LogonToken";
    private final static String SAP_BO_LOGIN_ENDPOINT = "/biprws/logon/long";
    /**
     * Sent as the auth attribute when no auth type was configured.
     */
    private final static String SAP_BO_DEFAULT_AUTH = "secEnterprise";

    @NotNull
    private final URI endpoint;
    @NotNull
    private final String username;
    @NotNull
    private final String password;
    @Nullable
    private final String auth;

    /**
     * The cached header list. Null after reset() or after a reply without a LogonToken; empty
     * while a logon is in progress or after a failed one.
     */
    @Nullable
    private List<Pair<String, String>> token;

    public BusinessObjectAuthHandler(@NotNull URI endpoint, @NotNull String username, @NotNull String password, @Nullable String auth) {
        this.endpoint = endpoint;
        this.username = username;
        this.password = password;
        this.auth = auth;
    }

    @Override
    @NotNull
    public List<Pair<String, String>> authenticationHeaders(TracingContext ctx, RestClient client) {
        log.entry("sap_business_object_authentication_start")
                .context(ctx)
                .with("endpoint", this.endpoint)
                .with("username", this.username)
                .with("auth_type", this.auth)
                .debug();

        // Only a non-empty list counts as a cache hit. Null or empty, for example after a GET that
        // returned null, leads to a fresh logon.
        if (token != null && !token.isEmpty())
            return token;

        // An empty list is set before the requests. If the GET returns null or an exception is
        // thrown, it stays empty and the next call tries again.
        token = new ArrayList<>();
        try {
            // The POST below has to send back this same template with the credential fields filled
            // in.
            AuthAttributes authAttributes = client.get(
                    RestRequest.builder(AuthAttributes.class)
                            .ctx(ctx)
                            .base(endpoint)
                            .path(SAP_BO_LOGIN_ENDPOINT)
                            .options(RestOptions.NO_AUTH, RestOptions.XML)
                            .build()
            );

            log.entry("sap_business_object_authentication_attributes")
                    .context(ctx)
                    .with("auth_attributes", authAttributes)
                    .debug();

            if (authAttributes != null) {
                authAttributes.setAttributeByKey("username", username);
                authAttributes.setAttributeByKey("password", password);
                // A null auth falls back to secEnterprise, so the auth key is always filled.
                authAttributes.setAttributeByKey("auth", auth != null ? auth : SAP_BO_DEFAULT_AUTH);

                AuthEntry response = client.post(
                        RestRequest.builder(AuthEntry.class)
                                .ctx(ctx)
                                .base(endpoint)
                                .path(SAP_BO_LOGIN_ENDPOINT)
                                .options(RestOptions.NO_AUTH, RestOptions.XML)
                                .build(),
                        authAttributes
                );

                if (response != null) {
                    // A reply without a LogonToken attribute sets token to null. An exception from
                    // the chained getters is caught below, and the call returns an empty list.
                    AttributeElement logonToken = response.getContent().getAttributes().getAttribute("LogonToken");
                    token = logonToken != null ? Pair.listOf(SAP_BO_AUTH_HEADER, logonToken.getValue()) : null;
                }
                else {
                    // A null POST reply clears the cache, so the next call logs on again.
                    reset();
                }
            }

            // Never returns null; a null token becomes an empty, immutable list.
            return token != null ? token : List.of();
        } catch (Exception e) {
            // Any failure of either request is logged with endpoint, username and auth type, and
            // yields no headers instead of propagating.
            log.entry("sap_business_object_authentication_failed")
                    .context(ctx)
                    .with("endpoint", this.endpoint)
                    .with("username", this.username)
                    .with("auth", this.auth)
                    .error(e);
            return List.of();
        }
    }

    @Override
    public boolean retryOnUnauthorized() {
        // Reports that a request answered as unauthorized may be retried. reset() is what drops
        // the cached token, so that a later call logs on again.
        return true;
    }

    @Override
    public void reset() {
        token = null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private URI endpoint;
        private String username;
        private String password;
        private String auth;
        /**
         * Records whether values came from a PropertyValueMap; it is passed to
         * throwConfigException when a required field is missing.
         */
        private boolean configRead;

        private Builder() {
        }

        /**
         * Only properties that are present are copied, so setters called before or after this can
         * fill in or override fields.
         */
        public Builder configuration(PropertyValueMap configuration) {
            configRead = true;
            configuration.get(RestClientConfiguration.API_ENDPOINT).ifPresent(this::endpoint);
            configuration.get(BasicAuthConfiguration.USERNAME).ifPresent(this::username);
            configuration.get(BasicAuthConfiguration.PASSWORD).ifPresent(this::password);
            configuration.get(BusinessObjectConfiguration.AUTH_TYPE).ifPresent(this::auth);
            return this;
        }

        public Builder endpoint(String value) throws RestClientConfigException {
            try {
                endpoint = new URI(value);
            } catch (URISyntaxException e) {
                throw new RestClientConfigException("endpoint must be an URI");
            }
            return this;
        }

        public Builder username(String value) {
            username = value;
            return this;
        }

        public Builder password(String value) {
            password = value;
            return this;
        }

        public Builder auth(String value) {
            auth = value;
            return this;
        }

        /**
         * The endpoint, username and password are each checked. auth may stay null, and then the
         * secEnterprise default is used at logon.
         */
        public BusinessObjectAuthHandler build() {
            if (endpoint == null) {
                RestClientConfigException.throwConfigException(configRead, RestClientConfiguration.API_ENDPOINT,
                        "Endpoint is required");
            }
            if (username == null) {
                RestClientConfigException.throwConfigException(configRead, BasicAuthConfiguration.USERNAME,
                        "Username is required");
            }
            if (password == null) {
                RestClientConfigException.throwConfigException(configRead, BasicAuthConfiguration.PASSWORD,
                        "Password is required");
            }
            return new BusinessObjectAuthHandler(
                    Objects.requireNonNull(endpoint, "endpoint"),
                    Objects.requireNonNull(username, "username"),
                    Objects.requireNonNull(password, "password"),
                    auth
            );
        }
    }
}
