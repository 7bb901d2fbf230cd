/*
 * Checks MapperFactory against a local PostgreSQL database. It builds a schema with a unique name
 * holding crm, tac and cell tables of one row each. It then asks the factory for one mapper per
 * identifier type, through the configuration overload and the connection-plus-table overloads. The
 * test checks each mapper's class, a lookup through each, the round trip of a null FLOAT or
 * BIGINT, and that later calls return the first instance. The schema is dropped in the finally
 * block even when an assertion fails.
 */
package com.ericsson.bigdata.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ericsson.bigdata.common.database.connection.DatabaseConfiguration;
import com.ericsson.bigdata.common.identifier.CellIdentifier;
import com.ericsson.bigdata.common.identifier.IMSI;
import com.ericsson.bigdata.common.identifier.ImeiTac;
import com.ericsson.bigdata.mapper.sql.CellIdentifierMapper;
import com.ericsson.bigdata.mapper.sql.ImeiTacMapper;
import com.ericsson.bigdata.mapper.sql.ImsiMapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class MapperFactoryTest {

    @Test
    void oneMapperPerIdentifierType() throws Exception {
        // The nanoTime suffix gives each run a schema of its own.
        String url = "jdbc:postgresql://127.0.0.1:5432/test", s = "mapper_factory_" + System.nanoTime();
        try (Connection c = DriverManager.getConnection(url, "postgres", "")) {
            // Setting the search_path makes the unqualified CREATE and INSERT statements in the
            // same call land in the new schema.
            c.createStatement().execute("CREATE SCHEMA " + s + "; SET search_path TO " + s
                    + "; CREATE TABLE crm (imsi BIGINT, user_type VARCHAR); INSERT INTO crm VALUES (1, 'a')"
                    + "; CREATE TABLE tac (tac INTEGER, model VARCHAR); INSERT INTO tac VALUES (35, 'X')"
                    + "; CREATE TABLE cell (location_identifier VARCHAR, enodebid INTEGER); INSERT INTO cell VALUES ('L1', 7)");
            try {
                Mapper<IMSI> imsi = MapperFactory.getIMSIMapper(new DatabaseConfiguration(url, "postgres", "", s, "crm"));
                Mapper<ImeiTac> tac = MapperFactory.getImeiTacMapper(c, s, "tac");
                Mapper<CellIdentifier> cell = MapperFactory.getCellIdentifierMapper(c, s, "cell", 1000L, true);
                assertEquals(ImsiMapper.class, imsi.getClass());
                assertEquals(ImeiTacMapper.class, tac.getClass());
                assertEquals(CellIdentifierMapper.class, cell.getClass());
                // Each lookup yields the row's data columns only, here one column each.
                assertEquals("[a]", imsi.get(new IMSI(1)).values().toString());
                assertEquals("[X]", tac.get(new ImeiTac(35)).values().toString());
                assertEquals("[7]", cell.get(new CellIdentifier("LTE", "L1")).values().toString());
                // a null FLOAT or BIGINT is written as text that reads back
                assertEquals(0f, imsi.readObject(Types.FLOAT, imsi.writeObject(Types.FLOAT, null)));
                assertEquals(0L, imsi.readObject(Types.BIGINT, imsi.writeObject(Types.BIGINT, null)));
                // later calls, whatever their backend or table, return the first mapper of the type
                assertSame(imsi, MapperFactory.getIMSIMapper("127.0.0.1", 7, null));
                assertSame(tac, MapperFactory.getImeiTacMapper(c, s, "crm"));
                assertSame(cell, MapperFactory.getCellIdentifierMapper(new DatabaseConfiguration(url, "postgres", "", s, "crm")));
            } finally {
                // CASCADE drops the tables together with the schema.
                c.createStatement().execute("DROP SCHEMA " + s + " CASCADE");
            }
        }
    }
}
