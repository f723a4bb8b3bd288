/*
 * Authenticates requests with the OAuth2 client-credentials grant. The Builder reads the token
 * endpoint, client id and client secret from the settings and fails on the first one that is
 * missing. On the first call for headers, the handler posts to the token endpoint through the same
 * RestClient and keeps the resulting bearer header in a field until reset(). It asks for a retry
 * on 401, so an expired token is fetched again.
 */
package almero.connector.commons.http.client.auth;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.util.Base64;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.http.client.RestClientConfigException;
import almero.connector.commons.http.client.RestOptions;
import almero.connector.commons.http.client.RestRequest;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;
import almero.connector.jdk.PropertyValueMap;
import almero.connector.source.SourceConnectionConfigurationProperty;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * OAuth2 client-credentials grant: the access token, fetched once and kept until reset(), is sent
 * as a bearer token.
 */
public class OAuth2AuthHandler implements AuthHandler {
    private static final SimpleLogger log = SimpleLogger.of(OAuth2AuthHandler.class);

    private final URI tokenEndpoint;
    /**
     * Computed once in the constructor and sent as the Basic credentials of every token request.
     */
    private final String clientCredentials;
    /**
     * Null means no token has been fetched yet, or reset() has discarded it.
     */
    @Nullable
    private List<Pair<String, String>> headers;

    private OAuth2AuthHandler(URI tokenEndpoint, String clientId, String clientSecret) {
        this.tokenEndpoint = tokenEndpoint;
        // Base64 of "id:secret" in UTF-8, e.g. client id "a" and secret "b" give "a:b", encoded as
        // "YTpi".
        this.clientCredentials = Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(UTF_8));
    }

    @Override
    @NotNull
    public List<Pair<String, String>> authenticationHeaders(TracingContext ctx, RestClient client) {
        // Only the first call, or the first after reset(), contacts the token endpoint; later
        // calls reuse the cached header.
        if (headers == null) {
            log.entry("rest_client_oauth2_token_request").context(ctx).with("endpoint", tokenEndpoint).debug();
            // NO_AUTH keeps the client from asking this handler for headers while a token is being
            // fetched, which would otherwise call back into this method. FORM sends
            // grant_type=client_credentials url-encoded. The base is the token endpoint and the
            // path stays empty.
            JsonNode token = client.post(RestRequest.builder(JsonNode.class)
                            .ctx(ctx)
                            .base(tokenEndpoint)
                            .headers(Pair.listOf("Authorization", "Basic " + clientCredentials))
                            .options(RestOptions.NO_AUTH, RestOptions.FORM)
                            .build(),
                    Pair.listOf("grant_type", "client_credentials"));
            // path() returns a missing node rather than null when access_token is absent, so this
            // line does not throw NullPointerException.
            headers = Pair.listOf("Authorization", "Bearer " + token.path("access_token").asText());
        }
        return headers;
    }

    @Override
    public boolean retryOnUnauthorized() {
        // True, so a 401 answer leads to reset() and one retry, which fetches a new token.
        return true;
    }

    @Override
    public void reset() {
        // The next authenticationHeaders call requests a new token.
        headers = null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private PropertyValueMap configuration = PropertyValueMap.create();

        private Builder() {
        }

        public Builder configuration(PropertyValueMap value) {
            configuration = value;
            return this;
        }

        /**
         * The settings are checked in order: endpoint, then id, then secret, so only the first
         * missing one is reported. URI.create throws IllegalArgumentException on text that is not
         * a valid URI.
         */
        public OAuth2AuthHandler build() {
            return new OAuth2AuthHandler(URI.create(required(OAuth2Configuration.OAUTH_ENDPOINT, "Token endpoint")),
                    required(OAuth2Configuration.CLIENT_ID, "Client id"),
                    required(OAuth2Configuration.CLIENT_SECRET, "Client secret"));
        }

        /**
         * Accepts both the string and the secret properties. throwConfigException always throws,
         * and its generic return type lets it stand as the String of orElseGet. Because configRead
         * is true, the message names the setting's key and label, e.g. "Client id is required
         * (setting 'connection.client_id', Client ID)".
         */
        private String required(SourceConnectionConfigurationProperty<String> property, String name) {
            return configuration.get(property)
                    .orElseGet(() -> RestClientConfigException.throwConfigException(true, property, name + " is required"));
        }
    }
}
