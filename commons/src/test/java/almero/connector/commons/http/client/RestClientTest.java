/*
 * Runs RestClient against the JDK's built-in HTTP server on a system-chosen loopback port. It
 * checks request encoding, response decoding, error mapping, retry after 401, OAuth2 token
 * caching, proxy use, timeouts, TLS trust and configuration errors. Tests register handlers
 * through serve, which records every request into seen and answers from a scripted list.
 * Assertions then compare the recorded method, URI, headers and bodies. The server is created
 * before and stopped after each test, so handlers do not carry over.
 */
package almero.connector.commons.http.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.http.HttpTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import almero.connector.commons.api.TrustStoreConfig;
import almero.connector.commons.http.client.auth.AuthHandler;
import almero.connector.commons.http.client.auth.OAuth2AuthHandler;
import almero.connector.commons.http.client.auth.OAuth2Configuration;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.proxy.Proxy;
import almero.connector.commons.proxy.ProxyCommonConfiguration;
import almero.connector.commons.util.Pair;
import almero.connector.jdk.PropertyValueMap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class RestClientTest {
    static final TracingContext CTX = TracingContext.newConnector("test");

    /**
     * Snapshot of one received request: method and URI, headers, and the body read as UTF-8.
     */
    record Req(String line, Headers headers, String body) {
        String header(String name) {
            return headers.getFirst(name);
        }
    }

    /**
     * The public field lets Jackson bind name from both XML and JSON without accessors.
     */
    public static class Item {
        public String name;
    }

    /** Sends X-Token t<resets>. */
    static class CountingAuth implements AuthHandler {
        /**
         * Counts reset calls; the token value is t followed by this count, so each request shows
         * how many resets preceded it.
         */
        int resets;

        public List<Pair<String, String>> authenticationHeaders(TracingContext ctx, RestClient client) {
            return Pair.listOf("X-Token", "t" + resets);
        }

        /**
         * True lets the client reset this handler and retry after a 401, as the secured test
         * checks.
         */
        public boolean retryOnUnauthorized() {
            return true;
        }

        public void reset() {
            resets++;
        }
    }

    /**
     * Copy-on-write because handlers run on server threads while the test thread reads the list.
     */
    final List<Req> seen = new CopyOnWriteArrayList<>();
    HttpServer server;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress for the endpoint
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /** Answers "status body" replies in turn (the last one repeated) and records the requests. */
    void serve(HttpServer on, String path, String... replies) {
        // Index of the next reply; each request advances it, and Math.min pins it to the last
        // entry once the script runs out.
        AtomicInteger n = new AtomicInteger();
        on.createContext(path, ex -> {
            seen.add(new Req(ex.getRequestMethod() + " " + ex.getRequestURI(), ex.getRequestHeaders(), new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            // A reply is split at its first space, so "401 " gives status 401 and an empty body.
            String[] reply = replies[Math.min(n.getAndIncrement(), replies.length - 1)].split(" ", 2);
            byte[] body = reply[1].getBytes(UTF_8);
            ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"p\"");
            // For the JDK server, a length of -1 means no body, while 0 would mean a chunked body
            // of unknown length.
            ex.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    RestClient client(AuthHandler auth) {
        return RestClient.builder(CTX, "test").endpoint("http://127.0.0.1:" + server.getAddress().getPort()).authHandler(auth).build();
    }

    @Test
    void xmlAndJsonRoundTrips() {
        serve(server, "/xml", "200 <Item><name>got</name></Item>");
        serve(server, "/json", "200 [{\"name\":\"j\"}]");
        RestClient client = client(new CountingAuth());
        // Query pairs are URL-encoded in order, with a space becoming +. XML options set the
        // Accept header, as the first recorded request shows.
        assertEquals("got", client.get(CTX, "/xml", Pair.listOf("q", "a b", "offset", "0"), Item.class, RestOptions.XML).name);
        Item item = new Item();
        item.name = "sent";
        assertEquals("got", client.post(RestRequest.builder(Item.class).ctx(CTX).path("/xml").headers(Pair.listOf("X-H", "v")).options(RestOptions.XML).build(), item).name);
        // A TypeReference keeps the generic List<Item> type for decoding; without options the
        // Accept header is application/json.
        List<Item> items = client.get(RestRequest.builder(new TypeReference<List<Item>>() {}).ctx(CTX).path("/json").build());
        assertEquals("j", items.get(0).name);
        Req get = seen.get(0), post = seen.get(1);
        // t0 is CountingAuth's token before any reset.
        assertEquals("GET /xml?q=a+b&offset=0 t0 application/xml", get.line() + " " + get.header("X-Token") + " " + get.header("Accept"));
        assertEquals("POST /xml v application/xml <Item><name>sent</name></Item>", post.line() + " " + post.header("X-H") + " " + post.header("Content-Type") + " " + post.body());
        assertEquals("application/json", seen.get(2).header("Accept"));
    }

    @Test
    void errorStatusesRaise() {
        serve(server, "/broken", "500 oops");
        RestClient client = client(null);
        // No handler exists for /missing, so the server's 404 becomes HttpNotFoundException. The
        // 500 gives an exception whose message names both status and path.
        assertThrows(HttpNotFoundException.class, () -> client.get(CTX, "/missing", Item.class));
        HttpClientException e = assertThrows(HttpClientException.class, () -> client.get(CTX, "/broken", Item.class));
        assertTrue(e.getMessage().contains("500") && e.getMessage().contains("/broken"), e.getMessage());
    }

    @Test
    void unauthorizedResetsAndRetriesOnceOnlyWithAuthHeaders() {
        // The first call gets 401 then 200, so the client retries once with a fresh token; the
        // third reply answers the NO_AUTH call.
        serve(server, "/secured", "401 ", "200 {\"name\":\"ok\"}", "401 ");
        CountingAuth auth = new CountingAuth();
        RestClient client = client(auth);
        assertEquals("ok", client.get(CTX, "/secured", Item.class).name);
        // Exactly two requests, with the tokens from before and after the single reset.
        assertEquals(List.of("t0", "t1"), seen.stream().map(r -> r.header("X-Token")).toList());
        // With NO_AUTH the 401 is raised without reset or retry: the count stays one and only one
        // more request arrives.
        assertThrows(HttpClientException.class, () -> client.get(CTX, "/secured", Item.class, RestOptions.NO_AUTH));
        assertEquals(1, auth.resets);
        assertEquals(3, seen.size());
    }

    @Test
    void oauth2TokenFetchedOnceUntilReset() {
        // Each token request gets the next token: a, then b.
        serve(server, "/oauth/token", "200 {\"access_token\":\"a\"}", "200 {\"access_token\":\"b\"}");
        serve(server, "/api", "200 {}");
        OAuth2AuthHandler auth = OAuth2AuthHandler.builder().configuration(PropertyValueMap.create()
                .put(OAuth2Configuration.OAUTH_ENDPOINT, "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/token")
                .put(OAuth2Configuration.CLIENT_ID, "id")
                .put(OAuth2Configuration.CLIENT_SECRET, "pw")).build();
        RestClient client = client(auth);
        client.get(CTX, "/api", Item.class);
        client.get(CTX, "/api", Item.class);
        auth.reset();
        client.get(CTX, "/api", Item.class);
        // The token endpoint is called once for the first two API calls and again after reset; the
        // cached token goes out as Bearer.
        assertEquals(List.of("POST /oauth/token Basic aWQ6cHc=", "GET /api Bearer a", "GET /api Bearer a", "POST /oauth/token Basic aWQ6cHc=", "GET /api Bearer b"),
                seen.stream().map(r -> r.line() + " " + r.header("Authorization")).toList());
        // The client-credentials grant is in the form body, while the client identity travels in
        // the Basic header.
        assertEquals("grant_type=client_credentials", seen.get(0).body());
    }

    @Test
    void proxyOfTheSettingsIsReachedWithItsCredentials() {
        // the proxy answers only the requests that carry its credentials
        server.createContext("/", ex -> {
            seen.add(new Req(ex.getRequestMethod() + " " + ex.getRequestURI(), ex.getRequestHeaders(), new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            // Answers 407 unless the expected Proxy-Authorization value arrives, so a passing test
            // proves the client sent the proxy credentials.
            boolean allowed = "Basic dTpwdw==".equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"));
            // One body serves both the token call and the item call, as it holds both a token and
            // a name.
            byte[] body = "{\"access_token\":\"a\",\"name\":\"proxied\"}".getBytes(UTF_8);
            ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"p\"");
            ex.sendResponseHeaders(allowed ? 200 : 407, allowed ? body.length : -1);
            ex.getResponseBody().write(allowed ? body : new byte[0]);
            ex.close();
        });
        Proxy proxy = Proxy.builder().configuration(PropertyValueMap.create()
                .put(ProxyCommonConfiguration.HOST, "127.0.0.1")
                .put(ProxyCommonConfiguration.PORT, BigDecimal.valueOf(server.getAddress().getPort()))
                .put(ProxyCommonConfiguration.USERNAME, "u")
                .put(ProxyCommonConfiguration.PASSWORD, "pw")).build();
        // The proxy's text form must not reveal its password.
        assertFalse(proxy.toString().contains("pw"), proxy.toString());
        OAuth2AuthHandler auth = OAuth2AuthHandler.builder().configuration(PropertyValueMap.create()
                .put(OAuth2Configuration.OAUTH_ENDPOINT, "http://127.0.0.1:1/oauth/token")
                .put(OAuth2Configuration.CLIENT_ID, "id")
                .put(OAuth2Configuration.CLIENT_SECRET, "pw")).build();
        // nothing listens on port 1: only the proxy can answer
        RestClient client = RestClient.builder(CTX, "test").endpoint("http://127.0.0.1:1").authHandler(auth).proxy(proxy).build();
        assertEquals("proxied", client.get(CTX, "/target", Item.class).name);
        // Requests reach the proxy with absolute URIs for port 1, each carrying both the target
        // Authorization and the proxy credentials.
        assertEquals(List.of("POST http://127.0.0.1:1/oauth/token Basic aWQ6cHc= Basic dTpwdw==", "GET http://127.0.0.1:1/target Bearer a Basic dTpwdw=="),
                seen.stream().map(r -> r.line() + " " + r.header("Authorization") + " " + r.header("Proxy-Authorization")).toList());
    }

    @Test
    void timeoutOfTheSettingsApplies() throws IOException {
        // accepts connections but never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The settings give a one-second timeout; the socket accepts into its backlog of one
            // but never reads or writes.
            RestClient client = RestClient.builder(CTX, "test").configuration(PropertyValueMap.create()
                    .put(RestClientConfiguration.API_ENDPOINT, "http://127.0.0.1:" + silent.getLocalPort())
                    .put(RestClientConfiguration.TIMEOUT, BigDecimal.ONE)).build();
            HttpClientException e = assertThrows(HttpClientException.class, () -> client.get(CTX, "/", Item.class));
            // The JDK HttpTimeoutException stays as the cause of the client's exception.
            assertInstanceOf(HttpTimeoutException.class, e.getCause());
        }
    }

    @Test
    void httpsTrustsOnlyTheConfiguredStore(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and null random source take the JDK defaults; the server needs only
        // its key.
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(https, "/tls", "200 {\"name\":\"tls\"}");
        https.start();
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort();
            TrustStoreConfig trust = TrustStoreConfig.of(PropertyValueMap.create()
                    .put(TrustStoreConfig.PATH, store.toString())
                    .put(TrustStoreConfig.TYPE, "PKCS12")
                    .put(TrustStoreConfig.PASSWORD, "secret"));
            // The server's own store serves as trust store, so its self-signed certificate is
            // accepted. With an empty trust configuration the same call fails.
            assertEquals("tls", RestClient.builder(CTX, "test").endpoint(url).trustStoreConfig(trust).build().get(CTX, "/tls", Item.class).name);
            RestClient untrusting = RestClient.builder(CTX, "test").endpoint(url).trustStoreConfig(TrustStoreConfig.of(PropertyValueMap.create())).build();
            assertThrows(HttpClientException.class, () -> untrusting.get(CTX, "/tls", Item.class));
        } finally {
            https.stop(0);
        }
    }

    @Test
    void invalidSettingsRaiseConfigExceptionsNamingThem() {
        // A build without an endpoint fails; each later case checks that the message names the
        // offending setting key.
        assertThrows(RestClientConfigException.class, () -> RestClient.builder(CTX, "test").build());
        assertNames("connection.api_endpoint", () -> RestClient.builder(CTX, "test")
                .configuration(PropertyValueMap.create().put(RestClientConfiguration.API_ENDPOINT, "no url")).build());
        assertNames("connection.client_id", () -> OAuth2AuthHandler.builder().configuration(PropertyValueMap.create()
                .put(OAuth2Configuration.OAUTH_ENDPOINT, "http://127.0.0.1/token").put(OAuth2Configuration.CLIENT_SECRET, "s")).build());
        assertNames("truststore.path", () -> TrustStoreConfig.of(PropertyValueMap.create().put(TrustStoreConfig.PATH, "/missing.p12")));
    }

    /**
     * Requires a RestClientConfigException whose message contains the key.
     */
    static void assertNames(String key, Executable build) {
        assertTrue(assertThrows(RestClientConfigException.class, build).getMessage().contains(key));
    }
}
