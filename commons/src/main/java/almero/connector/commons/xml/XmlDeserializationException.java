package almero.connector.commons.xml;

/**
 * Unchecked: an XML source could not be read or parsed; the message names the source.
 */
public class XmlDeserializationException extends RuntimeException {
    public XmlDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
