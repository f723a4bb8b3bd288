package almero.connector.commons.http.client;

public enum RestOptions {
    /** Without the auth handler's headers. */
    NO_AUTH,
    /** Body and response as application/xml through XmlMapper (JSON otherwise). */
    XML,
    /** Body (a list of pairs) sent url-encoded, e.g. an OAuth2 token request. */
    FORM
}
