package almero.connector.commons.http.client.auth;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import almero.connector.commons.http.client.RestClient;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;

/**
 * Provides the headers that authenticate the requests of a RestClient.
 */
public interface AuthHandler {

    /**
     * @param client the client to obtain credentials with (use RestOptions.NO_AUTH)
     */
    @NotNull
    List<Pair<String, String>> authenticationHeaders(TracingContext ctx, RestClient client);

    /**
     * Whether a 401 answer resets this handler and retries the request once.
     */
    boolean retryOnUnauthorized();

    /**
     * Forgets the credentials obtained so far.
     */
    void reset();
}
