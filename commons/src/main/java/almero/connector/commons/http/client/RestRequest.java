/*
 * Describes one REST call as an immutable record, made through a Builder that starts from a
 * Jackson JavaType resolved by JsonMapper. The Builder starts with a null context and base, an
 * empty path and empty parameter, header and option lists. So build() may be called after setting
 * only what the call needs, and each setter simply replaces the earlier value.
 */
package almero.connector.commons.http.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;

import java.net.URI;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import almero.connector.commons.json.JsonMapper;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

/**
 * One call: the response type, the base URL (the client's endpoint when null), path, query
 * parameters, headers and options.
 */
public record RestRequest<T>(JavaType type, @Nullable TracingContext ctx, @Nullable URI base, String path,
                             List<Pair<String, String>> queryParams, List<Pair<String, String>> headers,
                             List<RestOptions> options) {

    /**
     * Resolves the class to a JavaType so the response can be deserialized into it, e.g.
     * JsonNode.class for a raw tree.
     */
    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(JsonMapper.of().constructType(type));
    }

    /**
     * A TypeReference keeps generic arguments that a Class loses, e.g. new
     * TypeReference<List<Foo>>() {} gives a List of Foo rather than a raw List.
     */
    public static <T> Builder<T> builder(TypeReference<T> type) {
        return new Builder<>(JsonMapper.of().constructType(type));
    }

    public static class Builder<T> {
        private final JavaType type;
        private TracingContext ctx;
        private URI base;
        /**
         * An empty path by default, so a request aimed at a full base URL, such as the OAuth2
         * token endpoint, needs no path.
         */
        private String path = "";
        private List<Pair<String, String>> queryParams = List.of();
        private List<Pair<String, String>> headers = List.of();
        private List<RestOptions> options = List.of();

        private Builder(JavaType type) {
            this.type = type;
        }

        public Builder<T> ctx(TracingContext value) {
            ctx = value;
            return this;
        }

        public Builder<T> base(URI value) {
            base = value;
            return this;
        }

        public Builder<T> path(String value) {
            path = value;
            return this;
        }

        public Builder<T> queryParams(List<Pair<String, String>> value) {
            queryParams = value;
            return this;
        }

        public Builder<T> headers(List<Pair<String, String>> value) {
            headers = value;
            return this;
        }

        /**
         * Replaces any earlier options instead of adding to them, and List.of throws
         * NullPointerException if an element is null. Calling it with no arguments clears the
         * options.
         */
        public Builder<T> options(RestOptions... value) {
            options = List.of(value);
            return this;
        }

        public RestRequest<T> build() {
            return new RestRequest<>(type, ctx, base, path, queryParams, headers, options);
        }
    }
}
