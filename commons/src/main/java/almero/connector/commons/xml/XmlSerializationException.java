/*
 * Unchecked exception XmlMapper throws when writing XML fails, keeping the cause.
 */
package almero.connector.commons.xml;

public class XmlSerializationException extends RuntimeException {
    public XmlSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
