package almero.connector.commons.cache;

/** A thread was interrupted while waiting for the cache. */
public class InterruptedCacheException extends RuntimeException {

  public InterruptedCacheException(String message, Throwable cause) {
    super(message, cause);
  }
}
