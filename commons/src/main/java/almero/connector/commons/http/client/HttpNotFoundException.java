/*
 * Thrown by RestClient for a 404 status, with no cause.
 */
package almero.connector.commons.http.client;

/**
 * HTTP 404.
 */
public class HttpNotFoundException extends HttpClientException {

    public HttpNotFoundException(String message) {
        super(message, null);
    }
}
