/*
 * Holds the proxy host, port and credentials read from the settings. configure() sets the proxy on
 * an HttpClient builder, headers() supplies the Proxy-Authorization header, and toString() masks
 * the password. Without a host, configure() does nothing, headers() is empty and toString() gives
 * "none". The Builder requires a port whenever a host is set.
 */
package almero.connector.commons.proxy;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.http.HttpClient;
import java.util.Base64;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.http.client.RestClientConfigException;
import almero.connector.commons.util.ObjectUtil;
import almero.connector.commons.util.Pair;
import almero.connector.jdk.PropertyValueMap;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The HTTP proxy of the settings of {@link ProxyCommonConfiguration#section()}; none without a host.
 */
public class Proxy {
    @Nullable
    private final String host;
    /**
     * Never null when host is set, because the Builder throws in that case.
     */
    @Nullable
    private final Integer port;
    @Nullable
    private final String username;
    @Nullable
    private final String password;

    private Proxy(@Nullable String host, @Nullable Integer port, @Nullable String username, @Nullable String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Routes the client's requests through the proxy.
     */
    public void configure(HttpClient.Builder client) {
        // The port is unboxed here, which is safe because a host implies a port; InetSocketAddress
        // throws IllegalArgumentException for a port outside 0 to 65535.
        if (host != null)
            client.proxy(ProxySelector.of(new InetSocketAddress(host, port)));
    }

    /**
     * The Proxy-Authorization header that each request carries when the proxy has a username.
     */
    public List<Pair<String, String>> headers() {
        // A missing password counts as empty, e.g. username "u" with no password encodes "u:". A
        // username without a host gives no header.
        return host == null || username == null ? List.of() : Pair.listOf("Proxy-Authorization",
                "Basic " + Base64.getEncoder().encodeToString((username + ":" + ObjectUtil.defaultTo(password, "")).getBytes(UTF_8)));
    }

    @Override
    public String toString() {
        // Prints **** for a set password and null otherwise, so the secret never reaches logs.
        return host == null ? "none" : "Proxy{host=" + host + ", port=" + port + ", username=" + username
                + ", password=" + (password != null ? "****" : null) + "}";
    }

    public static class Builder {
        private PropertyValueMap configuration = PropertyValueMap.create();

        private Builder() {
        }

        public Builder configuration(PropertyValueMap value) {
            configuration = value;
            return this;
        }

        public Proxy build() {
            String host = configuration.get(ProxyCommonConfiguration.HOST).orElse(null);
            // BigDecimal.intValue drops any fraction, e.g. 8080.9 becomes 8080.
            Integer port = configuration.get(ProxyCommonConfiguration.PORT).map(BigDecimal::intValue).orElse(null);
            // A port without a host is accepted and ignored. A host without a port always throws,
            // so the return below is not reached.
            if (host != null && port == null)
                RestClientConfigException.throwConfigException(true, ProxyCommonConfiguration.PORT, "Proxy port is required");
            return new Proxy(host, port, configuration.get(ProxyCommonConfiguration.USERNAME).orElse(null),
                    configuration.get(ProxyCommonConfiguration.PASSWORD).orElse(null));
        }
    }
}
