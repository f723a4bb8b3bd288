package almero.connector.commons.cache;

/** State of a page loader: READ only, LOAD(ing) the cache, or CLOSED. */
enum PageLoaderState {
  READ, LOAD, CLOSED
}
