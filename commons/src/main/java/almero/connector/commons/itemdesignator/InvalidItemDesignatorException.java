/*
 * Unchecked exception that parsers throw for an item designator they cannot read; callers turn it
 * into an invalid ParsedRef.
 */
package almero.connector.commons.itemdesignator;

public class InvalidItemDesignatorException extends IllegalArgumentException {
    public InvalidItemDesignatorException(String message) {
        super(message);
    }
    public InvalidItemDesignatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
