/*
 * Signals a ZeePath that cannot be parsed, as one kind of invalid item designator.
 */
package almero.connector.commons.zeepath;

import almero.connector.commons.itemdesignator.InvalidItemDesignatorException;

public class InvalidZeePathException extends InvalidItemDesignatorException {
    public InvalidZeePathException(String message) {
        super(message);
    }
}
