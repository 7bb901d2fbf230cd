/*
 * Tests the SQL mappers against one PostgreSQL schema built for the whole class. The checks cover
 * lookups, chosen columns, WHERE and identifier and modulo filters, reloads when
 * refdata_update_time shows a newer timestamp, replay of crm_diff_queue on an IMSI reload, and
 * lookups during forced reloads. All tests share the tables and one connection, so tests that add
 * rows use ids the others do not look up. Each mapper loads when constructed, and later lookups
 * see table changes only after a reload.
 */
package com.ericsson.bigdata.mapper.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ericsson.bigdata.common.database.connection.DatabaseConfiguration;
import com.ericsson.bigdata.common.identifier.CellIdentifier;
import com.ericsson.bigdata.common.identifier.IMSI;
import com.ericsson.bigdata.common.identifier.ImeiTac;
import com.ericsson.bigdata.mapper.Mapper;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SqlMapperTest {
    static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";
    /**
     * Unique per run and fixed for the class, so setUp and tearDown name the same schema.
     */
    static final String S = "mapper_sql_" + System.nanoTime();
    static Connection c;

    @BeforeAll
    static void setUp() throws Exception {
        c = DriverManager.getConnection(URL, "postgres", "");
        String sql;
        // The classpath script runs after search_path points at the new schema, so touch finds
        // refdata_update_time there.
        try (InputStream in = SqlMapperTest.class.getResourceAsStream("/refdata_update_time.sql")) {
            sql = new String(in.readAllBytes());
        }
        // The final SET restores the search_path on the shared connection for later statements.
        run("CREATE SCHEMA " + S + "; SET search_path TO " + S + "; " + sql
                + "; CREATE TABLE crm (imsi BIGINT, user_type VARCHAR, tracking_option INTEGER)"
                + "; CREATE TABLE crm_diff_queue (imsi BIGINT, user_type VARCHAR, tracking_option INTEGER, diff_date BIGINT, oper CHAR(1))"
                + "; CREATE TABLE tac (tac INTEGER, imeitac INTEGER, manufacturer VARCHAR, model VARCHAR)"
                + "; CREATE TABLE cell (location_identifier VARCHAR, cellidentifier INTEGER, enodebid INTEGER)"
                + "; INSERT INTO crm VALUES (1, 'a', 1), (2, 'b', 0)"
                + "; INSERT INTO tac VALUES (35, 2, 'APPLE', 'X'), (36, 3, 'NOKIA', NULL)"
                + "; INSERT INTO cell VALUES ('L1', 4, 1010), ('L2', 5, 7); SET search_path TO public");
    }

    @AfterAll
    static void tearDown() throws Exception {
        run("DROP SCHEMA " + S + " CASCADE");
        c.close();
    }

    static void run(String sql) throws Exception {
        c.createStatement().execute(sql);
    }

    static DatabaseConfiguration conf(String table) {
        return new DatabaseConfiguration(URL, "postgres", "", S, table);
    }

    static <T extends com.ericsson.bigdata.common.identifier.Identifier> Map<String, Object> get(Mapper<T> m, T id) {
        Map<String, Object> r = new HashMap<>();
        m.get(id).forEach((d, v) -> r.put(d.getName(), v));
        return r;
    }

    /**
     * Upserts the current time for "schema.table". The 20 ms sleep makes the stamp later than
     * whatever the mapper saw last.
     */
    static void touch(String table) throws Exception {
        Thread.sleep(20);
        PreparedStatement ps = c.prepareStatement("INSERT INTO " + S + ".refdata_update_time VALUES (?, ?)"
                + " ON CONFLICT (table_name) DO UPDATE SET update_timestamp = EXCLUDED.update_timestamp");
        ps.setString(1, S + "." + table);
        ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
        ps.executeUpdate();
    }

    @Test
    void eachMapperLoadsAndAnswersLookups() throws Exception {
        // The cast picks the column-set constructor over other overloads that also take a trailing
        // argument. Null here selects all data columns.
        ImsiMapper imsi = new ImsiMapper(conf("crm"), (Set<String>) null);
        assertEquals(Map.of("user_type", "a", "tracking_option", 1), get(imsi, new IMSI(1)));
        // An id with no row gives an empty result rather than failing.
        assertEquals(Map.of(), get(imsi, new IMSI(9)));
        ImeiTacMapper tac = new ImeiTacMapper(c, S, "tac", null);
        assertEquals(Map.of("imeitac", 2, "manufacturer", "APPLE", "model", "X"), get(tac, new ImeiTac(35)));
        assertEquals(null, get(tac, new ImeiTac(36)).get("model"));
        CellIdentifierMapper cell = new CellIdentifierMapper(conf("cell"), (Set<String>) null);
        assertEquals(Map.of("cellidentifier", 4, "enodebid", 1010), get(cell, new CellIdentifier("LTE", "L1")));
        // Cell lookups find the row whether the technology is "LTE" or empty.
        assertEquals(Map.of("cellidentifier", 4, "enodebid", 1010), get(cell, new CellIdentifier("", "L1")));
        assertEquals(Map.of(), get(cell, new CellIdentifier("LTE", "L3")));
    }

    @Test
    void namedDataColumnsOnly() throws Exception {
        assertEquals(Map.of("user_type", "a"), get(new ImsiMapper(conf("crm"), Set.of("user_type")), new IMSI(1)));
        assertEquals(Map.of("model", "X"), get(new ImeiTacMapper(conf("tac"), Set.of("model")), new ImeiTac(35)));
    }

    @Test
    void whereTextIdentifierAndModuloFilters() throws Exception {
        // Only rows passing the SQL condition load: L1 (enodebid 1010) does and L2 (enodebid 7)
        // does not.
        CellIdentifierMapper where = new CellIdentifierMapper(conf("cell"), "enodebid > 100", null);
        assertEquals(1010, get(where, new CellIdentifier("", "L1")).get("enodebid"));
        assertEquals(Map.of(), get(where, new CellIdentifier("", "L2")));
        // An identifier argument limits the load to that one row.
        ImsiMapper byId = new ImsiMapper(conf("crm"), new IMSI(2), null);
        assertEquals("b", get(byId, new IMSI(2)).get("user_type"));
        assertEquals(Map.of(), get(byId, new IMSI(1)));
        CellIdentifierMapper byCellId = new CellIdentifierMapper(c, S, "cell", new CellIdentifier("LTE", "L2"), null);
        assertEquals(Map.of(), get(byCellId, new CellIdentifier("", "L1")));
        assertEquals(7, get(byCellId, new CellIdentifier("", "L2")).get("enodebid"));
        // With divisor 2, tac 35 loads and 36 does not. With 5 below, only L2 loads.
        ImeiTacMapper modulo = new ImeiTacMapper(conf("tac"), 2, null);
        assertEquals("APPLE", get(modulo, new ImeiTac(35)).get("manufacturer"));
        assertEquals(Map.of(), get(modulo, new ImeiTac(36)));
        CellIdentifierMapper cellModulo = new CellIdentifierMapper(c, S, "cell", 5, null);
        assertEquals(Map.of(), get(cellModulo, new CellIdentifier("", "L1")));
        assertEquals(7, get(cellModulo, new CellIdentifier("", "L2")).get("enodebid"));
    }

    @Test
    void newerUpdateTimeReloadsChangedRows() throws Exception {
        // Built with the extra 1L argument, this mapper checks refdata_update_time on later
        // lookups.
        ImeiTacMapper tac = new ImeiTacMapper(conf("tac"), Set.of("manufacturer"), 1L);
        assertEquals("NOKIA", get(tac, new ImeiTac(36)).get("manufacturer"));
        run("INSERT INTO " + S + ".tac VALUES (37, 1, 'HMD', NULL)");
        Thread.sleep(20);
        // The new row stays invisible until the update time for tac moves forward.
        assertEquals(Map.of(), get(tac, new ImeiTac(37)));
        touch("tac");
        assertEquals(Map.of("manufacturer", "HMD"), get(tac, new ImeiTac(37)));
    }

    @Test
    void imsiReloadAppliesDiffQueue() throws Exception {
        ImsiMapper imsi = new ImsiMapper(conf("crm"), (Set<String>) null, 1L);
        assertEquals("a", get(imsi, new IMSI(1)).get("user_type"));
        // diff_date is in epoch seconds, and one second ahead puts these changes after the
        // mapper's load.
        long d = System.currentTimeMillis() / 1000 + 1;
        // 'D' removes an IMSI and 'I' adds one. IMSI 2 gets both at the same date and ends with
        // the inserted 'c'.
        run("INSERT INTO " + S + ".crm_diff_queue VALUES (1, 'a', 1, " + d + ", 'D'), (2, 'b', 0, " + d + ", 'D'), (2, 'c', 0, "
                + d + ", 'I'), (3, 'e', 1, " + d + ", 'I')");
        touch("crm");
        assertEquals(Map.of(), get(imsi, new IMSI(1)));
        assertEquals(Map.of("user_type", "c", "tracking_option", 0), get(imsi, new IMSI(2)));
        assertEquals(Map.of("user_type", "e", "tracking_option", 1), get(imsi, new IMSI(3)));
    }

    @Test
    void imsiReloadKeepsEachImsisLatestChange() throws Exception {
        // Ids 10 to 14 are used by no other test.
        run("INSERT INTO " + S + ".crm VALUES (10, 'a', 1), (11, 'a', 1), (13, 'a', 1)");
        ImsiMapper imsi = new ImsiMapper(conf("crm"), (Set<String>) null, 1L);
        assertEquals("a", get(imsi, new IMSI(10)).get("user_type"));
        long d = System.currentTimeMillis() / 1000 + 1;
        // a change from before the load is still queued; deletions at two dates; 12 is inserted then
        // deleted, 13 deleted then inserted, 14 changed twice (queued out of order)
        run("INSERT INTO " + S + ".crm_diff_queue VALUES (10, 'a', 1, " + (d - 100) + ", 'I'), (10, 'a', 1, " + d + ", 'D')"
                + ", (11, 'a', 1, " + (d + 1) + ", 'D'), (12, 'b', 1, " + d + ", 'I'), (12, 'b', 1, " + (d + 1) + ", 'D')"
                + ", (13, 'a', 1, " + d + ", 'D'), (13, 'c', 1, " + (d + 1) + ", 'I'), (14, 'q', 1, " + (d + 1) + ", 'I'), (14, 'p', 1, " + d + ", 'I')");
        touch("crm");
        // The latest diff_date per IMSI decides each result. 10 is deleted after its old insert,
        // 11 and 12 end deleted, and 13 ends reinserted as c. For 14, q wins at d + 1 though it is
        // queued before p.
        assertEquals(Map.of(), get(imsi, new IMSI(10)));
        assertEquals(Map.of(), get(imsi, new IMSI(11)));
        assertEquals(Map.of(), get(imsi, new IMSI(12)));
        assertEquals(Map.of("user_type", "c", "tracking_option", 1), get(imsi, new IMSI(13)));
        assertEquals(Map.of("user_type", "q", "tracking_option", 1), get(imsi, new IMSI(14)));
    }

    @Test
    void lookupDuringReloadFindsTheRow() throws Exception {
        // A second thread forces up to 300 reloads while this thread keeps looking up L1. Any
        // lookup that misses the row during a reload fails the test.
        CellIdentifierMapper cell = new CellIdentifierMapper(conf("cell"), (Set<String>) null);
        AtomicBoolean done = new AtomicBoolean();
        Thread reloads = new Thread(() -> {
            try {
                for (int i = 0; i < 300 && !done.get(); i++) {
                    cell.forceReload(cell.connection);
                }
            } finally {
                // Setting the flag in finally ends the lookup loop even if a reload throws.
                done.set(true);
            }
        });
        reloads.start();
        try {
            while (!done.get()) {
                assertEquals(1010, get(cell, new CellIdentifier("", "L1")).get("enodebid"));
            }
        } finally {
            // Stops the reload thread early when an assertion fails, then waits for it.
            done.set(true);
            reloads.join();
        }
    }
}
