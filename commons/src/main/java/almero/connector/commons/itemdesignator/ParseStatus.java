/*
 * Three outcomes of parsing one designator, as held by ParsedRef.
 */
package almero.connector.commons.itemdesignator;

enum ParseStatus {
    SUPPORTED,
    IGNORED,
    INVALID
}
