package almero.connector.commons.db;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A database table as the library's caller knows it, for {@link DbReferenceFactory}.
 */
public interface DbTable {

    DbEngine engine();

    @Nullable
    String host();

    int port();

    @Nullable
    List<String> prefix();

    @Nullable
    String database();

    @Nullable
    String schema();

    String table();
}
