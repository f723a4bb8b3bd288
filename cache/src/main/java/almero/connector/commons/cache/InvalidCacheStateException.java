package almero.connector.commons.cache;

/** The cache is used after it was closed. */
public class InvalidCacheStateException extends RuntimeException {

  public InvalidCacheStateException(String message) {
    super(message);
  }
}
