package almero.connector.commons.cache;

/** No page became free in time. */
public class CacheTimeoutException extends RuntimeException {

  public CacheTimeoutException(String message) {
    super(message);
  }
}
