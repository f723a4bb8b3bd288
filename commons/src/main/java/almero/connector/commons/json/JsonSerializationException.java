package almero.connector.commons.json;

/**
 * Unchecked: a value could not be written as JSON; the cause keeps the Jackson error.
 */
public class JsonSerializationException extends RuntimeException {
    public JsonSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
