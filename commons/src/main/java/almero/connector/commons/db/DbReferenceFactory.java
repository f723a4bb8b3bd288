/*
 * Builds lineage references for database tables from a DbTable, guided by the feature flags of the
 * table's DbEngine. itemReference splits a table's location into a connection alias (host, port
 * and sometimes database) and a path (prefix, database, schema, table). The ItemReference and
 * ItemIdentifier methods instead build ordered lists of identification properties, plus a
 * host/port data-source identifier. Every non-empty alias produced along the way is added to the
 * shared connectionAliases set. close then logs that set once, so references should be built
 * before close is called.
 */
package almero.connector.commons.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import scala.Option;

import almero.connector.common.DataSourceIdentifier;
import almero.connector.common.IdentificationProperty;
import almero.connector.common.ItemIdentifier;
import almero.connector.common.ItemReference;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.util.ObjectUtil;
import almero.connector.commons.util.StringUtil;
import almero.connector.commons.zeepath.ZeePaths;
import almero.connector.source.InternItemReference;

import static java.lang.System.lineSeparator;

public class DbReferenceFactory implements AutoCloseable {
    private final static SimpleLogger log = SimpleLogger.of(DbReferenceFactory.class);

    /**
     * Property keys used in identifier lists; FIELD_KEY is also the only key fieldIdentifier
     * emits.
     */
    public static final String PREFIX_NAME = "prefix";
    public static final String DATABASE_NAME = "database";
    public static final String SCHEMA_NAME = "schema";
    public static final String TABLE_NAME = "table";
    public static final String FIELD_KEY = "field_key";

    /**
     * Collects each non-empty alias from itemReference and getDataSourceIdentifier, with
     * duplicates collapsing; read by close and connectionAliases().
     */
    private final Set<String> connectionAliases = new HashSet<>();
    @NotNull
    private final String connectorPrefix;
    @NotNull
    private final String connectionCode;

    public DbReferenceFactory(@NotNull String connectorPrefix, @NotNull String connectionCode) {
        this.connectorPrefix = connectorPrefix;
        this.connectionCode = connectionCode;
    }

    /**
     * Read-only view over the live set, so aliases added after this call still show through it.
     */
    public Set<String> connectionAliases() {
        return Collections.unmodifiableSet(connectionAliases);
    }

    /**
     * Logs nothing when no alias was collected; otherwise sorts the aliases and puts each on its
     * own line. The header ends with the same "    - " marker that the join delimiter starts each
     * later line with. Example: aliases {"b:1", "a:2"} give the header lines followed by "    -
     * a:2" and "    - b:1".
     */
    @Override
    public void close() {
        if (!connectionAliases.isEmpty()) {
            String message = connectionAliases.stream()
                    .sorted()
                    .collect(Collectors.joining(
                            lineSeparator() + "    - ",
                            "Links to items from external connections have been found." + lineSeparator() +
                                    "Automatic lineage can be enabled for these items by adding these values" + lineSeparator() +
                                    "as aliases in their corresponding configuration files." + lineSeparator() +
                                    "    - ", ""));
            log.entry(connectorPrefix + "_lineage_used_connection_aliases")
                    .with("connection", connectionCode)
                    .body("Aliases", message)
                    .info();
        }
    }

    /**
     * Returns null when the table, its engine or its table name is missing, or when a host,
     * database or schema the engine requires is absent. Example: an engine with none of the
     * checked flags, host "h", port 5432, database "d", schema "s" and table "t" gives alias
     * "h:5432/d" and path [s, t]. With MULTI_DB the same table gives alias "h:5432" and path [d,
     * s, t].
     */
    @Nullable
    public InternItemReference itemReference(DbTable table, boolean multiEnabled) {
        if (table == null || ObjectUtil.anyNull(table.engine(), table.table())) {
            return null;
        }

        final DbEngine engine = table.engine();
        // A host is required unless the engine has NO_HOST.
        if (!engine.has(DbEngine.Feature.NO_HOST) && table.host() == null) {
            return null;
        }

        // A database is required unless the engine has NO_DB or OPTIONAL_DB.
        if (!engine.has(DbEngine.Feature.NO_DB) && !engine.has(DbEngine.Feature.OPTIONAL_DB) && table.database() == null) {
            return null;
        }

        // A schema may be null only for NO_SCHEMA, DEFAULT_SCHEMA or OPTIONAL_SCHEMA engines; for
        // DEFAULT_SCHEMA the engine's default fills the gap below.
        if (!engine.has(DbEngine.Feature.NO_SCHEMA)
                && !engine.has(DbEngine.Feature.DEFAULT_SCHEMA)
                && !engine.has(DbEngine.Feature.OPTIONAL_SCHEMA)
                && table.schema() == null) {
            return null;
        }

        final StringBuilder alias = new StringBuilder();
        final ArrayList<String> path = new ArrayList<>();

        if (!engine.has(DbEngine.Feature.NO_HOST)) {
            alias.append(table.host());
            // FIXED_PORT engines leave the port out, so their alias is the bare host.
            if (!engine.has(DbEngine.Feature.FIXED_PORT)) {
                alias.append(':');
                alias.append(table.port());
            }
        }

        // Prefix segments lead the path, but only for PREFIXED engines; a null prefix adds
        // nothing.
        if (engine.has(DbEngine.Feature.PREFIXED)) {
            final List<String> prefix = table.prefix();
            if (prefix != null) {
                path.addAll(prefix);
            }
        }

        final String database = table.database();
        if (!engine.has(DbEngine.Feature.NO_DB) && database != null) {
            // The database becomes a path segment when the engine always has multiple databases,
            // or optionally has them and the caller passed multiEnabled. Otherwise it qualifies
            // the alias after a slash.
            if (engine.has(DbEngine.Feature.MULTI_DB) || (engine.has(DbEngine.Feature.OPTIONAL_MULTI_DB) && multiEnabled)) {
                path.add(database);
            } else {
                alias.append('/');
                alias.append(database);
            }
        }

        if (!engine.has(DbEngine.Feature.NO_SCHEMA)) {
            final String schema = table.schema();
            if (schema != null) {
                path.add(schema);
            } else if (engine.has(DbEngine.Feature.DEFAULT_SCHEMA)) {
                path.add(engine.defaultSchema());
            }
        }

        // The table name is always the last path segment.
        path.add(table.table());

        final String connectionAlias = alias.toString();
        // An empty alias happens only for NO_HOST engines whose database did not go into the
        // alias; such references carry no alias and record nothing. A NO_HOST engine that keeps
        // the database in the alias yields an alias like "/d".
        if (StringUtil.nonEmpty(connectionAlias)) {
            connectionAliases.add(connectionAlias);
            return InternItemReference.apply(ZeePaths.zeePath(path), Option.apply(connectionAlias));
        } else {
            return InternItemReference.apply(ZeePaths.zeePath(path));
        }
    }

    /**
     * The data source is attached only when a host is set and getDataSourceIdentifier returns
     * non-null, which is not the case for NO_HOST engines. That call also records a host:port
     * alias.
     */
    public ItemReference sourceDatasetReference(DbTable table) {
        ItemReference.Builder builder = ItemReference.builder();
        ItemIdentifier itemIdentifier = sourceDatasetIdentifier(table);
        builder.itemIdentifier(itemIdentifier);
        if (table.host() != null) {
            Optional.ofNullable(getDataSourceIdentifier(table)).ifPresent(builder::dataSourceIdentifier);
        }
        return builder.build();
    }

    public ItemReference sourceFieldReference(DbTable table, String columnName) {
        ItemReference.Builder builder = ItemReference.builder();
        builder.itemIdentifier(sourceFieldIdentifier(table, columnName));
        // Same data-source rule as sourceDatasetReference, written as an Optional chain.
        Optional.ofNullable(table.host())
                .flatMap(host -> Optional.ofNullable(getDataSourceIdentifier(table)))
                .ifPresent(builder::dataSourceIdentifier);
        return builder.build();
    }

    /**
     * Carries only the column name, with no table or database context.
     */
    public ItemReference fieldReference(String columnName) {
        return ItemReference.of(fieldIdentifier(columnName));
    }

    /**
     * Emits "host" and, unless FIXED_PORT, "port" properties, and registers the matching "host" or
     * "host:port" alias. Unlike itemReference, this alias never includes the database, so one
     * table can record both "h:5432" here and "h:5432/d" there. Returns null for NO_HOST engines
     * because no property is added.
     */
    @Nullable
    public DataSourceIdentifier getDataSourceIdentifier(DbTable table) {
        List<IdentificationProperty> properties = new ArrayList<>();
        DbEngine engine = table.engine();
        StringBuilder aliasBuilder = new StringBuilder();

        if (!engine.has(DbEngine.Feature.NO_HOST)) {
            properties.add(IdentificationProperty.of("host", table.host()));
            aliasBuilder.append(table.host());
        }

        if (!engine.has(DbEngine.Feature.NO_HOST) && !engine.has(DbEngine.Feature.FIXED_PORT)) {
            properties.add(IdentificationProperty.of("port", String.valueOf(table.port())));
            aliasBuilder.append(":");
            aliasBuilder.append(table.port());
        }

        if (aliasBuilder.length() > 0) {
            connectionAliases.add(aliasBuilder.toString());
        }

        return properties.isEmpty() ? null : DataSourceIdentifier.of(properties);
    }

    @NotNull
    public ItemIdentifier sourceDatasetIdentifier(DbTable table) {
        return sourceDatasetIdentifier(table.engine(), table.prefix(), table.database(), table.schema(), table.table());
    }

    @NotNull
    public ItemIdentifier sourceFieldIdentifier(DbTable table, String columnName) {
        return sourceFieldIdentifier(table.engine(), table.prefix(), table.database(), table.schema(), table.table(), columnName);
    }

    @NotNull
    public ItemIdentifier fieldIdentifier(String columnName) {
        return ItemIdentifier.of(IdentificationProperty.of(FIELD_KEY, columnName));
    }

    @NotNull
    public ItemIdentifier sourceFieldIdentifier(DbEngine engine, List<String> prefix, String database, String schema, String table, String column) {
        return ItemIdentifier.of(getIdentificationProperties(engine, prefix, database, schema, table, column));
    }

    @NotNull
    public ItemIdentifier sourceDatasetIdentifier(DbEngine engine, List<String> prefix, String database, String schema, String table) {
        return ItemIdentifier.of(getIdentificationProperties(engine, prefix, database, schema, table, null));
    }

    /**
     * Properties come in a fixed order: one "prefix" entry per prefix segment (the key repeats),
     * then database, schema, table and field_key. Empty strings count as absent. Example: a
     * MULTI_DB engine with DEFAULT_SCHEMA, database "d", a null schema and table "t" gives
     * [database=d, schema=<engine default>, table=t].
     */
    @NotNull
    private List<IdentificationProperty> getIdentificationProperties(DbEngine engine, List<String> prefix, String database, String schema, String table, String column) {
        List<IdentificationProperty> properties = new ArrayList<>();

        if (engine.has(DbEngine.Feature.PREFIXED)) {
            Optional.ofNullable(prefix).ifPresent(prefixList ->
                    prefixList.forEach(p -> properties.add(IdentificationProperty.of(PREFIX_NAME, p)))
            );

        }

        // Unlike itemReference, OPTIONAL_MULTI_DB engines always include the database here, since
        // there is no multiEnabled flag. Engines with neither multi flag omit the database
        // entirely.
        if (!engine.has(DbEngine.Feature.NO_DB) && StringUtils.isNotEmpty(database)) {
            if (engine.has(DbEngine.Feature.MULTI_DB) || engine.has(DbEngine.Feature.OPTIONAL_MULTI_DB)) {
                properties.add(IdentificationProperty.of(DATABASE_NAME, database));
            }
        }

        if (!engine.has(DbEngine.Feature.NO_SCHEMA)) {
            if (StringUtils.isNotEmpty(schema)) {
                properties.add(IdentificationProperty.of(SCHEMA_NAME, schema));
            } else if (engine.has(DbEngine.Feature.DEFAULT_SCHEMA)) {
                properties.add(IdentificationProperty.of(SCHEMA_NAME, engine.defaultSchema()));
            }
        }

        if (StringUtils.isNotEmpty(table)) {
            properties.add(IdentificationProperty.of(TABLE_NAME, table));
        }

        // The column is null for dataset identifiers, so only field identifiers end with
        // field_key.
        if (StringUtils.isNotEmpty(column)) {
            properties.add(IdentificationProperty.of(FIELD_KEY, column));
        }

        return properties;
    }
}
