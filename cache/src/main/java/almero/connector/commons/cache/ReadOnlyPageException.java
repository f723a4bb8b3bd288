package almero.connector.commons.cache;

/** A page was asked for writing while the cache is read only. */
public class ReadOnlyPageException extends RuntimeException {

  public ReadOnlyPageException(String message) {
    super(message);
  }
}
