package almero.connector.commons.cache;

/** The cache file is missing or is not a cache. */
public class InvalidCacheException extends RuntimeException {

  public InvalidCacheException(String message) {
    super(message);
  }
}
