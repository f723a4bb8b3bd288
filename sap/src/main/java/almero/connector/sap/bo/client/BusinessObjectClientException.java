/*
 * Unchecked exception that BusinessObjectClient throws, with the cause attached, when a page of
 * documents or universes cannot be fetched.
 */
package almero.connector.sap.bo.client;

public class BusinessObjectClientException extends RuntimeException {

    public BusinessObjectClientException(String message) {
        super(message);
    }

    public BusinessObjectClientException(String message, Throwable cause) { super(message, cause); }

}
