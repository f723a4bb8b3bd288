/*
 * Checks how each DbEngine turns a raw SQL identifier into its stored name and how it normalizes a
 * host name.
 */
package almero.connector.commons.db;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DbEngineTest {

    @Test
    void unescapesByQuotingAndNorm() {
        // Null, empty and an empty quoted identifier all map to null. Unquoted names follow the
        // engine's case rule: upper for Oracle, lower for PostgreSQL, kept as is for Hive.
        assertNull(DbEngine.ORACLE.unescape(null));
        assertNull(DbEngine.ORACLE.unescape(""));
        assertNull(DbEngine.ORACLE.unescape("\"\""));
        assertEquals("EMP", DbEngine.ORACLE.unescape("emp"));
        assertEquals("emp", DbEngine.POSTGRESQL.unescape("EMP"));
        assertEquals("Emp", DbEngine.HIVE.unescape("Emp"));
        // Inside double quotes the case is kept and a doubled quote becomes one quote; Databricks
        // lowercases even backquoted names.
        assertEquals("Emp \"x\"", DbEngine.ORACLE.unescape("\"Emp \"\"x\"\"\""));
        assertEquals("My Tab", DbEngine.MYSQL.unescape("`My Tab`"));
        assertEquals("My Tab", DbEngine.SQLSERVER.unescape("[My Tab]"));
        assertEquals("my tab", DbEngine.DATABRICKS.unescape("`My Tab`"));
    }

    @Test
    void rejectsUnclosedQuotes() {
        String[][] cases = {
                {"\"emp", "sql_parser_invalid_double_quote_identifier"},
                {"\"", "sql_parser_invalid_double_quote_identifier"},
                {"`emp", "sql_parser_invalid_back_quote_identifier"},
                {"[emp", "sql_parser_invalid_bracket_quote_identifier"},
        };
        for (String[] c : cases) {
            // One engine raises for all three unclosed quote styles; the message is the error key,
            // a colon, a space and the raw input.
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> DbEngine.SQLSERVER.unescape(c[0]));
            assertEquals(c[1] + ": " + c[0], e.getMessage());
        }
    }

    @Test
    void normalizesHost() {
        // BigQuery yields its fixed API host for null or any given host. Other engines turn blank
        // into null and lowercase the rest. Snowflake appends its domain to a bare account name
        // but not to a full host.
        assertEquals("bigquery.googleapis.com", DbEngine.BIGQUERY.normalizeHost(null));
        assertEquals("bigquery.googleapis.com", DbEngine.BIGQUERY.normalizeHost("Other.Host"));
        assertNull(DbEngine.POSTGRESQL.normalizeHost(null));
        assertNull(DbEngine.POSTGRESQL.normalizeHost("  "));
        assertEquals("db.example.com", DbEngine.POSTGRESQL.normalizeHost("DB.Example.com"));
        assertEquals("acme.snowflakecomputing.com", DbEngine.SNOWFLAKE.normalizeHost("ACME"));
        assertEquals("acme.snowflakecomputing.com", DbEngine.SNOWFLAKE.normalizeHost("Acme.SnowflakeComputing.com"));
    }
}
