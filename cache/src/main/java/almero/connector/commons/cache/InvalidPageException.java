package almero.connector.commons.cache;

/** A page that does not exist was asked for. */
public class InvalidPageException extends RuntimeException {

  public InvalidPageException(String message) {
    super(message);
  }
}
