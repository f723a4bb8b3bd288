// Stand-in for the host's connector SDK.
package almero.connector.common;

/** Designates a catalog item for extraction (e.g. a ZeePath). */
public interface ItemDesignator {
}
