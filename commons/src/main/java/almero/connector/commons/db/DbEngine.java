package almero.connector.commons.db;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * List of supported DB engines with norms and specificities.
 */
public enum DbEngine {
    //normalize:CASE,DEFAULT_PORT,FEATURES
    BIGQUERY(NameNorm.SENSITIVE, 443, Feature.OPTIONAL_MULTI_DB, Feature.FIXED_PORT),
    DATABRICKS(NameNorm.LOWERCASE_ONLY, 443, Feature.MULTI_DB),
    DB2(NameNorm.UPPERCASE, 50000),
    GREENPLUM(NameNorm.LOWERCASE, 5432, "public", Feature.DEFAULT_SCHEMA),
    HIVE(NameNorm.SENSITIVE, 10000, Feature.NO_DB),
    MARIADB(NameNorm.LOWERCASE, 3306, Feature.NO_DB),
    MYSQL(NameNorm.SENSITIVE, 3306, Feature.MULTI_DB, Feature.NO_SCHEMA),
    NETEZZA(NameNorm.UPPERCASE, 5480),
    ORACLE(NameNorm.UPPERCASE, 1521, Feature.NO_DB),
    POSTGRESQL(NameNorm.LOWERCASE, 5432, "public", Feature.DEFAULT_SCHEMA),
    REDSHIFT(NameNorm.LOWERCASE, 5439, "public", Feature.DEFAULT_SCHEMA),
    SNOWFLAKE(NameNorm.UPPERCASE, 443, "PUBLIC", Feature.OPTIONAL_MULTI_DB, Feature.FIXED_PORT, Feature.DEFAULT_SCHEMA),
    SQLSERVER(NameNorm.INSENSITIVE, 1433, "dbo", Feature.OPTIONAL_MULTI_DB, Feature.DEFAULT_SCHEMA),
    TERADATA(NameNorm.INSENSITIVE, 6666),
    TDV(NameNorm.INSENSITIVE, 9400, List.of("services", "databases"), Feature.PREFIXED, Feature.MULTI_DB, Feature.OPTIONAL_DB, Feature.OPTIONAL_SCHEMA, Feature.FIXED_PORT),
    DENODO(NameNorm.LOWERCASE, 9996, Feature.MULTI_DB, Feature.NO_SCHEMA),
    ATHENA(NameNorm.INSENSITIVE, 443, Feature.PREFIXED, Feature.MULTI_DB, Feature.NO_HOST),
    UNKNOWN(NameNorm.SENSITIVE, 0, Feature.MULTI_DB);

    /**
     * Snowflake doesn't use a standard domain.
     */
    private static final String SNOWFLAKE_DOMAIN = ".snowflakecomputing.com";
    /**
     * BigQuery doesn't use a valid Raw Host
     */
    private static final String BIGQUERY_DOMAIN = "bigquery.googleapis.com";

    private final NameNorm norm;
    private final Set<Feature> features;
    private final List<String> defaultPrefix;
    private final int defaultPort;
    private final String defaultSchema;

    /**
     * Normalization strategies.
     * <ul>
     *     <li>{@code UPPERCASE}: identifier is converted to uppercase when unquoted</li>
     *     <li>{@code LOWERCASE}: identifier is converted to lowercase when unquoted</li>
     *     <li>{@code LOWERCASE_ONLY}: identifier is always converted to lowercase, even when quoted. Ex: DataBricks</li>
     *     <li>{@code SENSITIVE} identifier case must be always used</li>
     *     <li>{@code INSENSITIVE} no impact on identifier case</li>
     * </ul>
     */
    public enum NameNorm {
        UPPERCASE,
        LOWERCASE,
        LOWERCASE_ONLY,
        INSENSITIVE,
        SENSITIVE,
    }

    /**
     * DB feature.
     * <ul>
     *     <li>{@code PREFIXED}: has 2 prefixes (as collection then database)</li>
     *     <li>{@code MULTI_DB}: has database name prefix</li>
     *     <li>{@code OPTIONAL_MULTI_DB}: has an optional database name prefix</li>
     *     <li>{@code OPTIONAL_DB}: has an optional database prefix</li>
     *     <li>{@code NO_HOST}: doesn't use Host for identification</li>
     *     <li>{@code NO_DB}: doesn't use database prefix</li>
     *     <li>{@code NO_SCHEMA}: doesn't use schema prefix</li>
     *     <li>{@code FIXED_PORT}: Has a single or fixed port for connection</li>
     * </ul>
     */
    public enum Feature {
        PREFIXED,
        MULTI_DB, //can be extended by a prefix
        OPTIONAL_MULTI_DB, // may have no prefix (dB)
        OPTIONAL_DB, // may have no prefix (dB)
        NO_HOST,
        NO_DB,
        NO_SCHEMA,
        FIXED_PORT,
        DEFAULT_SCHEMA,
        OPTIONAL_SCHEMA,
    }

    DbEngine(NameNorm norm, int defaultPort) {
        this(norm, defaultPort, null, List.of());
    }

    DbEngine(NameNorm norm, int defaultPort, Feature... feature) {
        this(norm, defaultPort, null, List.of(), feature);
    }

    DbEngine(NameNorm norm, int defaultPort, String defaultSchema, Feature... feature) {
        this(norm, defaultPort, defaultSchema, List.of(), feature);
    }

    DbEngine(NameNorm norm, int defaultPort, List<String> defaultPrefix, Feature... feature) {
        this(norm, defaultPort, null, defaultPrefix, feature);
    }

    DbEngine(NameNorm norm, int defaultPort, String defaultSchema, List<String> defaultPrefix, Feature... feature) {
        this.norm = norm;
        features = EnumSet.noneOf(Feature.class);
        Collections.addAll(features, feature);
        this.defaultPrefix = List.copyOf(defaultPrefix);
        this.defaultPort = defaultPort;
        this.defaultSchema = defaultSchema;
    }

    /**
     * Normalization strategy
     *
     * @return Normalization strategy
     */
    public NameNorm norm() {
        return norm;
    }

    /**
     * Has the given feature ?
     *
     * @param feature feature to check
     * @return {@code true} if DB has the given feature, {@code false} otherwise
     */
    public boolean has(Feature feature) {
        return features.contains(feature);
    }

    /**
     * Default port to use to connect to DB
     *
     * @return Default port
     */
    public int defaultPort() {
        return defaultPort;
    }

    /**
     * Default prefixes
     *
     * @return Default prefixes
     */
    public List<String> defaultPrefix() {
        return defaultPrefix;
    }

    /**
     * Default schema for DBs using {@code DEFAULT_SCHEMA} feature.
     *
     * @return Default Schema
     */
    public String defaultSchema() {
        return defaultSchema;
    }

    /**
     * Normalize DB host: use {@code BIGQUERY_DOMAIN} if {@link DbEngine} is {@code BIGQUERY}, lower case the host and use {@code SNOWFLAKE_DOMAIN} if {@link DbEngine} is {@code SNOWFLAKE}.
     *
     * @param host raw host
     * @return Normalized host
     */
    @Nullable
    public String normalizeHost(@Nullable String host) {
        if (this == DbEngine.BIGQUERY) {
            return BIGQUERY_DOMAIN;
        }
        if (host == null || host.isBlank()) {
            return null;
        }
        host = host.toLowerCase(Locale.ROOT);
        if (this == SNOWFLAKE && !host.endsWith(SNOWFLAKE_DOMAIN)) {
            return host + SNOWFLAKE_DOMAIN;
        }
        return host;
    }

    /**
     * Unescapes a DB identifier which can be a valid index without quotes or escaped with:
     * <ul>
     * <li>double quotes, example "identifier"</li>
     * <li>back quotes, example `identifier`</li>
     * <li>brackets, example [identifier]</li>
     * </ul>
     *
     * @param name Value to normalize
     * @return Normalized name or {@code null} if name is null or empty
     * @throws IllegalArgumentException error if quoting is not correct.
     */
    @Nullable
    public String unescape(@Nullable String name) throws IllegalArgumentException {
        if (name == null || name.isEmpty()) {
            return null;
        }
        switch (name.charAt(0)) {
            case '"':
                if (name.length() == 1 || name.charAt(name.length() - 1) != '"') {
                    throw new IllegalArgumentException(String.format("sql_parser_invalid_double_quote_identifier: %s", name));
                }
                return normalizeQuoted(name.substring(1, name.length() - 1).replace("\"\"", "\""));

            case '`':
                if (name.length() == 1 || name.charAt(name.length() - 1) != '`') {
                    throw new IllegalArgumentException(String.format("sql_parser_invalid_back_quote_identifier: %s", name));
                }
                return normalizeQuoted(name.substring(1, name.length() - 1));
            case '[':
                if (name.length() == 1 || name.charAt(name.length() - 1) != ']') {
                    throw new IllegalArgumentException(String.format("sql_parser_invalid_bracket_quote_identifier: %s", name));
                }
                return normalizeQuoted(name.substring(1, name.length() - 1));
            default:
                return normalizeUnquoted(name);
        }
    }

    private String normalizeQuoted(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            return null;
        }
        if (norm == NameNorm.LOWERCASE_ONLY) {
            return identifier.toLowerCase(Locale.ROOT);
        }
        return identifier;
    }

    private String normalizeUnquoted(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            return null;
        }
        switch (norm) {
            case LOWERCASE:
            case LOWERCASE_ONLY:
                return identifier.toLowerCase(Locale.ROOT);
            case UPPERCASE:
                return identifier.toUpperCase(Locale.ROOT);
            default:
                // SENSITIVE or INSENSITIVE
                return identifier;
        }
    }
}
