/*
 * Tests the Redis hash mappers against a local Redis and PostgreSQL. Rows are stored as hashes
 * under "table:id" keys. The tests cover preloading a table into Redis and the mapper cache, and
 * reading keys that exist only in Redis, typed by configuration. They also cover refreshing a key
 * when its id is published on the channel named after the table, lookups while publishes keep
 * arriving, and SmartUpdaterHash loading a TSV file. Each mapper takes the shared pool, and the
 * direct connection j seeds and inspects database 7, which is flushed before and after the class.
 */
package com.ericsson.bigdata.mapper.redis.hash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ericsson.bigdata.common.identifier.CellIdentifier;
import com.ericsson.bigdata.common.identifier.IMSI;
import com.ericsson.bigdata.common.identifier.ImeiTac;
import com.ericsson.bigdata.common.identifier.Identifier;
import com.ericsson.bigdata.mapper.Mapper;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

class RedisMapperHashTest {
    /**
     * A separate logical database, so flushDB wipes only test data.
     */
    static final int DB = 7;
    static JedisPool pool;
    static Jedis j;

    @BeforeAll
    static void setUp() {
        JedisPoolConfig pc = new JedisPoolConfig();
        // The pool serves the mappers, their subscriptions and the publisher thread at the same
        // time.
        pc.setMaxTotal(32);
        pool = new JedisPool(pc, "127.0.0.1", 6379);
        j = new Jedis("127.0.0.1", 6379);
        j.select(DB);
        j.flushDB();
    }

    @AfterAll
    static void tearDown() {
        j.flushDB();
        j.close();
    }

    /**
     * Flattens a lookup into column name to value, so a Map.of can compare it.
     */
    static <T extends Identifier> Map<String, Object> get(Mapper<T> m, T id) {
        Map<String, Object> r = new HashMap<>();
        m.get(id).forEach((d, v) -> r.put(d.getName(), v));
        return r;
    }

    @Test
    void preloadsTableIntoRedisAndCache() throws Exception {
        String s = "mapper_redis_" + System.nanoTime();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            c.createStatement().execute("CREATE SCHEMA " + s + "; CREATE TABLE " + s
                    + ".cell (location_identifier VARCHAR, \"enodebId\" INTEGER, \"sectorId\" INTEGER)"
                    + "; INSERT INTO " + s + ".cell VALUES ('L1', 1010, 2), ('L3', NULL, NULL), ('L2', 1011, NULL)");
            try {
                CellIdentifierRedisMapperHash m = new CellIdentifierRedisMapperHash(pool, "127.0.0.1", DB, null);
                m.preloadData(c, s, "cell", null);
                // The cache keeps the column types, while Redis stores every field as a string.
                // The NULL sectorId of L2 is left out of its hash.
                assertEquals(Map.of("enodebId", 1010, "sectorId", 2), get(m, new CellIdentifier("LTE", "L1")));
                assertEquals(Map.of("enodebId", "1010", "sectorId", "2"), j.hgetAll("cell:L1"));
                assertEquals(Map.of("enodebId", "1011"), j.hgetAll("cell:L2"));
                // a row whose data columns are all NULL writes no hash, and the rows after it load
                assertEquals(Map.of(), j.hgetAll("cell:L3"));
            } finally {
                c.createStatement().execute("DROP SCHEMA " + s + " CASCADE");
            }
        }
        // a mapper with an empty cache reads the rows back from Redis, typed by columns.conf
        CellIdentifierRedisMapperHash fresh = new CellIdentifierRedisMapperHash(pool, "127.0.0.1", DB, null);
        assertEquals(Map.of("enodebId", 1010, "sectorId", 2), get(fresh, new CellIdentifier("LTE", "L1")));
        // These lookups use an empty technology string and still find the rows by location
        // identifier alone.
        assertEquals(Map.of("enodebId", 1011), get(fresh, new CellIdentifier("", "L2")));
        assertEquals(Map.of(), get(fresh, new CellIdentifier("", "L3")));
    }

    @Test
    void keyInRedisOnlyIsFoundWithNamedFields() {
        j.hset("tac:35", Map.of("tac", "3522020564", "manufacturer", "APPLE", "model", "IPHONE 5"));
        // 3522020564 is beyond the int range, so it is read back as a Long.
        assertEquals(Map.of("tac", 3522020564L, "manufacturer", "APPLE", "model", "IPHONE 5"),
                get(new ImeiTacRedisMapperHash(pool, "127.0.0.1", DB, null), new ImeiTac(35)));
        // A set of column names limits the fields the mapper returns.
        assertEquals(Map.of("model", "IPHONE 5"), get(new ImeiTacRedisMapperHash(pool, "127.0.0.1", DB, Set.of("model")), new ImeiTac(35)));
    }

    @Test
    void publishedKeyIsRefreshed() throws Exception {
        // The hash is seeded before the mapper exists, so the first lookup reads it from Redis.
        j.hset("crm:5", Map.of("user_type", "A", "id_group", "G"));
        ImsiRedisMapperHash m = new ImsiRedisMapperHash(pool, "127.0.0.1", DB, null);
        assertEquals(Map.of("user_type", "A", "id_group", "G"), get(m, new IMSI(5)));
        File f = File.createTempFile("crm", ".tsv");
        f.deleteOnExit();
        // Empty cells are dropped, so row 5 yields only user_type, as the final assertion expects.
        Files.writeString(f.toPath(), "imsi\tuser_type\tid_group\n5\tB\t\n");
        // as SmartUpdaterHash does for a changed key; the subscription starts asynchronously
        j.del("crm:5");
        j.hset("crm:5", SmartUpdaterHash.readData(f.getPath(), "crm").get("5"));
        // The first publishes can be lost before the subscription is live, so the publish repeats
        // for up to about five seconds.
        for (int i = 0; i < 100 && !get(m, new IMSI(5)).equals(Map.of("user_type", "B")); i++) {
            j.publish("crm", "5");
            Thread.sleep(50);
        }
        assertEquals(Map.of("user_type", "B"), get(m, new IMSI(5)));
    }

    @Test
    void lookupsWhilePublishesArriveGetTheirOwnRows() throws Exception {
        // Seeds 500 keys, crm:100 to crm:599, each with a distinct value.
        for (int i = 100; i < 600; i++) {
            j.hset("crm:" + i, "user_type", "U" + i);
        }
        ImsiRedisMapperHash m = new ImsiRedisMapperHash(pool, "127.0.0.1", DB, null);
        get(m, new IMSI(100));
        // Waiting for the mapper to see V shows its subscription is live before the flood starts.
        j.hset("crm:100", "user_type", "V");
        for (int i = 0; i < 100 && !get(m, new IMSI(100)).equals(Map.of("user_type", "V")); i++) {
            j.publish("crm", "100");
            Thread.sleep(50);
        }
        AtomicBoolean done = new AtomicBoolean();
        // Publishes the refresh for 100 as fast as it can while the main thread looks up other
        // ids.
        Thread publisher = new Thread(() -> {
            try (Jedis p = pool.getResource()) {
                while (!done.get()) {
                    p.publish("crm", "100");
                }
            }
        });
        publisher.start();
        try {
            for (int i = 101; i < 600; i++) {
                // Each lookup must return its own row, never the row being refreshed for id 100.
                assertEquals(Map.of("user_type", "U" + i), get(m, new IMSI(i)));
            }
        } finally {
            // The publisher stops and is joined even when an assertion fails.
            done.set(true);
            publisher.join();
        }
    }

    @Test
    void smartUpdaterWritesRowsAfterEmptyOnes() throws Exception {
        File f = File.createTempFile("crm", ".tsv");
        f.deleteOnExit();
        // a blank line and a row with only empty cells give no fields to write
        Files.writeString(f.toPath(), "imsi\tuser_type\n\n6\t\n5\tB\n");
        // SmartUpdaterHash writes into database 13, which the class teardown does not flush, hence
        // the cleanup below.
        try (Jedis j13 = new Jedis("127.0.0.1", 6379)) {
            j13.select(13);
            // The preset value checks what a row with only empty cells does to an existing key.
            j13.hset("crm:6", "user_type", "A");
            try {
                SmartUpdaterHash.main(new String[] {f.getPath(), "crm"});
                assertEquals(Map.of("user_type", "B"), j13.hgetAll("crm:5"));
                // After the run crm:6 has no fields, so the empty row does not leave the old value
                // in place.
                assertEquals(Map.of(), j13.hgetAll("crm:6"));
            } finally {
                j13.del("crm:5", "crm:6");
            }
        }
    }
}
