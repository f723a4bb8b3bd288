package almero.connector.commons.cache;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/** Bytes of a key or a value read from a cache table. */
public record CacheData(byte @NotNull [] bytes) {

  @NotNull
  public String stringValue() {
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
