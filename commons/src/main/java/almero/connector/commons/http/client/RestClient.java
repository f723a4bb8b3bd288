/*
 * Builds one HttpRequest per call from a RestRequest, sends it through a shared HttpClient, and
 * maps the response body to the requested type. The Builder validates the endpoint and creates the
 * HttpClient with the connect timeout, proxy and optional trust store. Every request then gets, in
 * order, authentication headers, request headers and proxy headers. A 401 is retried once after
 * resetting the auth handler, a 404 and other non-2xx statuses become exceptions, and an empty
 * body yields null. The RestOptions XML, FORM and NO_AUTH switch the encoding or skip
 * authentication.
 */
package almero.connector.commons.http.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.commons.api.KeyStoreConfig;
import almero.connector.commons.api.TrustStoreConfig;
import almero.connector.commons.http.client.auth.AuthHandler;
import almero.connector.commons.json.JsonMapper;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.proxy.Proxy;
import almero.connector.commons.util.ObjectUtil;
import almero.connector.commons.util.Pair;
import almero.connector.commons.xml.XmlMapper;
import almero.connector.jdk.PropertyValueMap;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * JSON or XML calls to a REST API over java.net.http, with authentication headers, proxy, trust
 * store and timeout.
 */
public class RestClient {
    private static final SimpleLogger log = SimpleLogger.of(RestClient.class);

    private final String name;
    private final URI endpoint;
    @Nullable
    private final AuthHandler authHandler;
    /**
     * Seconds per request, also used as the connect timeout; null sets neither.
     */
    @Nullable
    private final Long timeout;
    private final HttpClient httpClient;
    /**
     * Headers the proxy requires, sent with every request.
     */
    private final List<Pair<String, String>> proxyHeaders;

    private RestClient(String name, URI endpoint, @Nullable AuthHandler authHandler, @Nullable Long timeout, HttpClient httpClient,
                       List<Pair<String, String>> proxyHeaders) {
        this.name = name;
        this.endpoint = endpoint;
        this.authHandler = authHandler;
        this.timeout = timeout;
        this.httpClient = httpClient;
        this.proxyHeaders = proxyHeaders;
    }

    public static Builder builder(TracingContext ctx, String name) {
        return new Builder(ctx, name);
    }

    public <T> T get(RestRequest<T> request) {
        return send(request, null, true);
    }

    /**
     * The body is serialized as JSON, XML or form data depending on the request options.
     */
    public <T> T post(RestRequest<T> request, @NotNull Object body) {
        return send(request, body, true);
    }

    public <T> T get(TracingContext ctx, String path, List<Pair<String, String>> queryParams, Class<T> type, RestOptions... options) {
        return get(RestRequest.builder(type).ctx(ctx).path(path).queryParams(queryParams).options(options).build());
    }

    public <T> T get(TracingContext ctx, String path, Class<T> type, RestOptions... options) {
        return get(ctx, path, List.of(), type, options);
    }

    @SuppressWarnings("unchecked")
    private <T> T send(RestRequest<T> request, @Nullable Object body, boolean retry) {
        boolean xml = request.options().contains(RestOptions.XML);
        boolean auth = authHandler != null && !request.options().contains(RestOptions.NO_AUTH);
        String mime = xml ? "application/xml" : "application/json";
        String query = request.queryParams().isEmpty() ? "" : "?" + encode(request.queryParams());
        URI url = URI.create(StringUtils.removeEnd(ObjectUtil.defaultTo(request.base(), endpoint).toString(), "/") + request.path() + query);
        HttpRequest.Builder http = HttpRequest.newBuilder(url).header("Accept", mime);
        if (timeout != null)
            http.timeout(Duration.ofSeconds(timeout));
        // The handler is asked only when auth holds, which already implies it is non-null; the
        // list is copied so request and proxy headers can be appended.
        List<Pair<String, String>> headers = new ArrayList<>(auth ? authHandler.authenticationHeaders(request.ctx(), this) : List.of());
        headers.addAll(request.headers());
        headers.addAll(proxyHeaders);
        // header() adds rather than replaces, so a name set in two sources is sent twice.
        headers.forEach(h -> http.header(h.first(), h.second()));
        if (body != null) {
            boolean form = request.options().contains(RestOptions.FORM);
            // With FORM the body must be a List of Pair of String, or the cast fails here.
            byte[] bytes = form ? encode((List<Pair<String, String>>) body).getBytes(UTF_8)
                    : xml ? XmlMapper.of().writeAsBytes(body) : JsonMapper.of().writeAsBytes(body);
            http.header("Content-Type", form ? "application/x-www-form-urlencoded" : mime).POST(HttpRequest.BodyPublishers.ofByteArray(bytes));
        }
        String call = (body != null ? "POST " : "GET ") + url;
        Instant start = Instant.now();
        HttpResponse<byte[]> response;
        try {
            response = httpClient.send(http.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException | InterruptedException e) {
            // Connection failures and interrupts alike become an HttpClientException naming the
            // call.
            throw new HttpClientException("Failed " + call + ": " + e, e);
        }
        int status = response.statusCode();
        // Every received status is logged, failures included, along with the call's start time.
        log.entry("rest_client_call").context(request.ctx()).with("client", name).with("call", call).with("status", status).startTime(start).debug();
        // only a request that carried the handler's headers is retried
        if (status == 401 && auth && retry && authHandler.retryOnUnauthorized()) {
            // The second send passes retry false, so a repeated 401 falls through to the
            // HttpClientException below.
            authHandler.reset();
            return send(request, body, false);
        }
        // 404 is checked before the general 2xx test so callers can catch HttpNotFoundException on
        // its own.
        if (status == 404)
            throw new HttpNotFoundException("HTTP 404 on " + call);
        if (status / 100 != 2)
            throw new HttpClientException("HTTP " + status + " on " + call, null);
        byte[] bytes = response.body();
        // An empty body returns null whatever the expected type.
        if (bytes.length == 0)
            return null;
        return xml ? XmlMapper.of().readValue(new ByteArrayInputStream(bytes), request.type()) : JsonMapper.of().readFromBytes(bytes, request.type());
    }

    /**
     * URLEncoder applies form encoding to each name and value, so a space becomes +; pairs keep
     * their order and are joined by &.
     */
    private static String encode(List<Pair<String, String>> params) {
        return params.stream().map(p -> URLEncoder.encode(p.first(), UTF_8) + "=" + URLEncoder.encode(p.second(), UTF_8))
                .collect(Collectors.joining("&"));
    }

    public static class Builder {
        private final TracingContext ctx;
        private final String name;
        /**
         * Records whether configuration() was called; build passes it to every config error it
         * raises.
         */
        private boolean configRead;
        private String endpoint;
        private AuthHandler authHandler;
        private Proxy proxy;
        private TrustStoreConfig trustStoreConfig;
        private Long timeout;

        private Builder(TracingContext ctx, String name) {
            this.ctx = ctx;
            this.name = name;
        }

        /**
         * Reads the endpoint and timeout settings.
         */
        public Builder configuration(PropertyValueMap configuration) {
            // Absent settings leave earlier values unchanged, and setter calls made after this one
            // override what it set.
            configRead = true;
            configuration.get(RestClientConfiguration.API_ENDPOINT).ifPresent(this::endpoint);
            // The timeout setting is a decimal truncated to whole seconds, so 2.9 gives 2.
            configuration.get(RestClientConfiguration.TIMEOUT).map(BigDecimal::longValue).ifPresent(this::timeout);
            return this;
        }

        public Builder endpoint(String value) {
            endpoint = value;
            return this;
        }

        public Builder authHandler(@Nullable AuthHandler value) {
            authHandler = value;
            return this;
        }

        public Builder proxy(@Nullable Proxy value) {
            proxy = value;
            return this;
        }

        public Builder trustStoreConfig(@Nullable TrustStoreConfig value) {
            trustStoreConfig = value;
            return this;
        }

        /**
         * @param value seconds, for connecting and for each call; none when null
         */
        public Builder timeout(@Nullable Long value) {
            timeout = value;
            return this;
        }

        public RestClient build() {
            if (endpoint == null)
                RestClientConfigException.throwConfigException(configRead, RestClientConfiguration.API_ENDPOINT, "Endpoint is required");
            URI url;
            // A syntax error is folded into the same not-a-URL error as a URI without a host;
            // localhost:8080 parses with localhost as the scheme and no host, so it is rejected.
            try {
                url = new URI(endpoint);
            } catch (URISyntaxException e) {
                url = null;
            }
            if (url == null || url.getHost() == null)
                RestClientConfigException.throwConfigException(configRead, RestClientConfiguration.API_ENDPOINT, "Endpoint is not a URL: " + endpoint);
            HttpClient.Builder http = HttpClient.newBuilder();
            if (timeout != null)
                http.connectTimeout(Duration.ofSeconds(timeout));
            // The proxy sets up the client itself and supplies the headers passed to every
            // request.
            if (proxy != null)
                proxy.configure(http);
            // A TrustStoreConfig without a store keeps the HttpClient's default SSL context.
            if (trustStoreConfig != null && trustStoreConfig.keyStore() != null)
                http.sslContext(sslContext(trustStoreConfig.keyStore()));
            log.entry("rest_client_created").context(ctx).with("client", name).with("endpoint", url).with("timeout", timeout).debug();
            return new RestClient(name, url, authHandler, timeout, http.build(), proxy != null ? proxy.headers() : List.of());
        }

        private static SSLContext sslContext(KeyStoreConfig store) {
            try (InputStream in = Files.newInputStream(store.getStorePath())) {
                KeyStore keyStore = KeyStore.getInstance(store.getStoreType());
                // The store is loaded with the store password; the key password is not used, since
                // only trust managers are built.
                keyStore.load(in, store.getStorePassword().toCharArray());
                TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trust.init(keyStore);
                SSLContext ssl = SSLContext.getInstance("TLS");
                // No key managers are given, so the client presents no certificate of its own; a
                // null random source takes the default.
                ssl.init(null, trust.getTrustManagers(), null);
                return ssl;
            } catch (IOException | GeneralSecurityException e) {
                // Any load or algorithm failure is reported against the trust store path setting.
                return RestClientConfigException.throwConfigException(true, TrustStoreConfig.PATH, "Trust store cannot be loaded: " + e);
            }
        }
    }
}
