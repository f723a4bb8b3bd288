package almero.connector.commons.http.client;

import org.jetbrains.annotations.Nullable;

/**
 * A failed HTTP call: a non-2xx status or an I/O failure; the message names the URL.
 */
public class HttpClientException extends RuntimeException {

    public HttpClientException(String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
