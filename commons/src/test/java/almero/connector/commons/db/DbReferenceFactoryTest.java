/*
 * Tests how DbReferenceFactory turns a table description into lineage references. It yields either
 * a ZeePath item reference under a connection alias, or an ItemReference of identification
 * properties with a host-and-port data source. The factory remembers each alias it produced; the
 * tests check that set and the log written on close.
 */
package almero.connector.commons.db;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import scala.Option;

import almero.connector.common.DataSourceIdentifier;
import almero.connector.common.IdentificationProperty;
import almero.connector.common.ItemIdentifier;
import almero.connector.common.ItemReference;
import almero.connector.source.InternItemReference;
import almero.connector.source.ZeePath;

import static org.junit.jupiter.api.Assertions.*;

class DbReferenceFactoryTest {

    /**
     * Record components let each case set engine, host, port, prefix, database, schema and table,
     * with null for a part left out.
     */
    record Table(DbEngine engine, String host, int port, List<String> prefix, String database, String schema,
                 String table) implements DbTable {
    }

    private static final String SF = "acme.snowflakecomputing.com";

    /**
     * Option.apply turns a null alias into None, matching references that carry no alias.
     */
    private static InternItemReference ref(String alias, String... path) {
        return InternItemReference.apply(ZeePath.of(List.of(path)), Option.apply(alias));
    }

    private static IdentificationProperty p(String key, String value) {
        return IdentificationProperty.of(key, value);
    }

    @Test
    void itemReferencesFollowEngineFeatures() {
        DbReferenceFactory f = new DbReferenceFactory("test", "conn");
        // PostgreSQL puts the database into the alias host:port/database and, with the flag true,
        // fills the null schema with public. MySQL keeps the database in the path and drops the
        // schema.
        assertEquals(ref("pg:5432/sales", "public", "orders"),
                f.itemReference(new Table(DbEngine.POSTGRESQL, "pg", 5432, null, "sales", null, "orders"), true));
        assertEquals(ref("my:3306", "shop", "orders"),
                f.itemReference(new Table(DbEngine.MYSQL, "my", 3306, null, "shop", "ignored", "orders"), false));
        Table snowflake = new Table(DbEngine.SNOWFLAKE, SF, 443, null, "DB", null, "T");
        // For Snowflake the flag moves the database between path and alias, the null schema
        // becomes PUBLIC, and the alias has no port.
        assertEquals(ref(SF, "DB", "PUBLIC", "T"), f.itemReference(snowflake, true));
        assertEquals(ref(SF + "/DB", "PUBLIC", "T"), f.itemReference(snowflake, false));
        // A prefix list leads the path; Athena, with null host and port 0, gets no alias at all.
        assertEquals(ref("tdv", "services", "databases", "t"),
                f.itemReference(new Table(DbEngine.TDV, "tdv", 9400, List.of("services", "databases"), null, null, "t"), false));
        assertEquals(InternItemReference.apply(ZeePath.of(List.of("cat", "db", "s", "t"))),
                f.itemReference(new Table(DbEngine.ATHENA, null, 0, List.of("cat"), "db", "s", "t"), false));

        // Each distinct alias appears once; the Athena call added none.
        assertEquals(Set.of("pg:5432/sales", "my:3306", SF, SF + "/DB", "tdv"), f.connectionAliases());
    }

    @Test
    void noItemReferenceWithoutRequiredParts() {
        DbReferenceFactory f = new DbReferenceFactory("test", "conn");
        // Each case lacks one needed part or the whole table, and DB2 needs a schema. A null
        // result records no alias.
        assertNull(f.itemReference(null, false));
        assertNull(f.itemReference(new Table(null, "h", 1, null, "d", "s", "t"), false));
        assertNull(f.itemReference(new Table(DbEngine.DB2, "h", 1, null, "d", "s", null), false));
        assertNull(f.itemReference(new Table(DbEngine.DB2, null, 1, null, "d", "s", "t"), false));
        assertNull(f.itemReference(new Table(DbEngine.DB2, "h", 1, null, null, "s", "t"), false));
        assertNull(f.itemReference(new Table(DbEngine.DB2, "h", 1, null, "d", null, "t"), false));
        assertTrue(f.connectionAliases().isEmpty());
    }

    @Test
    void sourceReferencesCarryIdentifiersAndDataSource() {
        DbReferenceFactory f = new DbReferenceFactory("test", "conn");
        Table my = new Table(DbEngine.MYSQL, "my", 3306, null, "shop", null, "orders");
        DataSourceIdentifier mySource = DataSourceIdentifier.of(List.of(p("host", "my"), p("port", "3306")));
        // MySQL's data source holds host and port as strings; its identifier is database then
        // table, without schema.
        assertEquals(new ItemReference(ItemIdentifier.of(p("database", "shop"), p("table", "orders")), mySource),
                f.sourceDatasetReference(my));
        // A field reference adds field_key to the same identifier and keeps the same data source.
        assertEquals(new ItemReference(ItemIdentifier.of(p("database", "shop"), p("table", "orders"), p("field_key", "id")), mySource),
                f.sourceFieldReference(my, "id"));

        Table sf = new Table(DbEngine.SNOWFLAKE, SF, 443, null, "DB", "S", "T");
        // Snowflake's data source has the host only.
        assertEquals(new ItemReference(ItemIdentifier.of(p("database", "DB"), p("schema", "S"), p("table", "T")),
                DataSourceIdentifier.of(List.of(p("host", SF)))), f.sourceDatasetReference(sf));

        Table athena = new Table(DbEngine.ATHENA, "ignored", 0, List.of("cat"), "db", "s", "t");
        // Athena references have no data source and start with the prefix; the host given here is
        // ignored.
        assertEquals(ItemReference.of(ItemIdentifier.of(p("prefix", "cat"), p("database", "db"), p("schema", "s"), p("table", "t"))),
                f.sourceDatasetReference(athena));
        assertEquals(ItemReference.of(ItemIdentifier.of(p("prefix", "cat"), p("database", "db"), p("schema", "s"), p("table", "t"), p("field_key", "c"))),
                f.sourceFieldReference(new Table(DbEngine.ATHENA, null, 0, List.of("cat"), "db", "s", "t"), "c"));
        assertEquals(ItemReference.of(ItemIdentifier.of(p("field_key", "c"))), f.fieldReference("c"));

        // Source references register aliases as well.
        assertEquals(Set.of("my:3306", SF), f.connectionAliases());
    }

    @Test
    void closeLogsCollectedAliases() {
        // The close log goes to standard error, so the test captures it in a buffer and restores
        // the stream in finally.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try (DbReferenceFactory f = new DbReferenceFactory("test", "conn")) {
            f.itemReference(new Table(DbEngine.MYSQL, "b", 1, null, "d", null, "t"), false);
            f.itemReference(new Table(DbEngine.MYSQL, "a", 2, null, "d", null, "t"), false);
        } finally {
            System.setErr(err);
        }
        String log = out.toString();
        assertTrue(log.contains("test_lineage_used_connection_aliases connection='conn'"), log);
        // Aliases are logged sorted: a:2 precedes b:1 even though b came first.
        assertTrue(log.indexOf("- a:2") < log.indexOf("- b:1") && log.contains("- a:2"), log);

        out.reset();
        System.setErr(new PrintStream(out, true));
        try {
            // Closing a factory that produced no aliases writes nothing.
            new DbReferenceFactory("test", "conn").close();
        } finally {
            System.setErr(err);
        }
        assertEquals("", out.toString());
    }
}
