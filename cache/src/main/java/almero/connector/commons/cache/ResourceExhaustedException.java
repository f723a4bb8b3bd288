package almero.connector.commons.cache;

/** The cache has no room for more pages. */
public class ResourceExhaustedException extends RuntimeException {

  public ResourceExhaustedException(String message) {
    super(message);
  }
}
