package almero.connector.commons.json;

/**
 * Unchecked: a JSON source could not be read or parsed; the cause keeps the Jackson error.
 */
public class JsonParsingException extends RuntimeException {
    public JsonParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
