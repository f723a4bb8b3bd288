package almero.connector.commons.cache;

/** State of a page in memory: FREE holds nothing, MODIFIED must be saved. */
enum PageState {
  FREE, LOADED, MODIFIED
}
