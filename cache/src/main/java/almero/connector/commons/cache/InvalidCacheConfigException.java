package almero.connector.commons.cache;

/** The cache settings or the cache file location are not usable. */
public class InvalidCacheConfigException extends RuntimeException {

  public InvalidCacheConfigException(String message) {
    super(message);
  }

  public InvalidCacheConfigException(String message, Throwable cause) {
    super(message, cause);
  }
}
