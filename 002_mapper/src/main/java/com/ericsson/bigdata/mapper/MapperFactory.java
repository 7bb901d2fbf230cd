/*
 * Keeps at most one mapper per identifier type (IMSI, ImeiTac, CellIdentifier) in static fields
 * and builds it on first request. A mapper is backed either by Redis through a JedisPool or by SQL
 * through a DatabaseConfiguration or a Connection. Every getter is static synchronized, so the
 * null check and creation run under one class-wide lock and two threads cannot both build a
 * mapper. The first call that succeeds settles the mapper for good: later calls return it
 * unchanged and ignore their arguments, even when they ask for the other backend.
 */
package com.ericsson.bigdata.mapper;

import com.ericsson.bigdata.common.database.connection.DatabaseConfiguration;
import com.ericsson.bigdata.common.identifier.CellIdentifier;
import com.ericsson.bigdata.common.identifier.IMSI;
import com.ericsson.bigdata.common.identifier.ImeiTac;
import com.ericsson.bigdata.mapper.redis.hash.CellIdentifierRedisMapperHash;
import com.ericsson.bigdata.mapper.redis.hash.ImeiTacRedisMapperHash;
import com.ericsson.bigdata.mapper.redis.hash.ImsiRedisMapperHash;
import com.ericsson.bigdata.mapper.sql.CellIdentifierMapper;
import com.ericsson.bigdata.mapper.sql.ImeiTacMapper;
import com.ericsson.bigdata.mapper.sql.ImsiMapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import redis.clients.jedis.JedisPool;

public class MapperFactory {

    /**
     * Set lazily, one per identifier type. No method in this class sets them back to null, so once
     * set, a field keeps its mapper.
     */
    private static Mapper<IMSI> imsiMapper;
    private static Mapper<ImeiTac> imeiTacMapper;
    private static Mapper<CellIdentifier> cellIdentifierMapper;
    
   
    //Redis Mapper.
    public synchronized static Mapper<IMSI> getIMSIMapper(String redisHost, int redisDb, JedisPool jedisPool, Set<String> dataNames) {
        // Redis construction has no try/catch, so any exception from the constructor reaches the
        // caller unchanged. The field then stays null, and a later call tries again.
        if(imsiMapper == null)
            imsiMapper = new ImsiRedisMapperHash(jedisPool,redisHost,redisDb,dataNames); 
        return imsiMapper;
    }
    
    /**
     * Passes null for dataNames to the four-argument overload. The nested synchronized call
     * re-enters the same class lock, so it cannot block itself.
     */
    public synchronized static Mapper<IMSI> getIMSIMapper(String redisHost, int redisDb, JedisPool jedisPool) {
        return getIMSIMapper(redisHost, redisDb, jedisPool, null);
    }
    
    //SQL Mapper
    public synchronized static Mapper<IMSI> getIMSIMapper(DatabaseConfiguration config, Set<String> dataNames) {
        // If the constructor throws SQLException, the trace is printed and it reaches the caller as
        // a MapperException; the field stays null, so the next call tries again.
        if(imsiMapper == null) {
            try {
                imsiMapper = new ImsiMapper(config, dataNames); 
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MapperException(e.getMessage());
            }
        }
        return imsiMapper;
    }
    
    /**
     * Forwards a where string to the ImsiMapper constructor. The string is ignored if an IMSI
     * mapper already exists.
     */
    public synchronized static Mapper<IMSI> getIMSIMapper(DatabaseConfiguration config, String where, Set<String> dataNames) {
        if(imsiMapper == null) {
            try {
                imsiMapper = new ImsiMapper(config, where, dataNames); 
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MapperException(e.getMessage());
            }
        }
        return imsiMapper;
    }
    
    /**
     * updateInterval is a boxed Long passed through unchanged, so a null reaches the constructor
     * as is.
     */
    public synchronized static Mapper<IMSI> getIMSIMapper(DatabaseConfiguration config, Set<String> dataNames, Long updateInterval) {
        if(imsiMapper == null) {
            try {
                imsiMapper = new ImsiMapper(config, dataNames, updateInterval); 
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MapperException(e.getMessage());
            }
        }
        return imsiMapper;
    }
    
    /**
     * Like every getter here, this returns an existing IMSI mapper untouched, even one built on
     * Redis.
     */
    public synchronized static Mapper<IMSI> getIMSIMapper(DatabaseConfiguration config, String where, Set<String> dataNames, Long updateInterval) {
        if(imsiMapper == null) {
            try {
                imsiMapper = new ImsiMapper(config, where, dataNames, updateInterval); 
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MapperException(e.getMessage());
            }
        }
        return imsiMapper;
    }
    
    /**
     * Calls the two-argument configuration overload with null dataNames.
     */
    public synchronized static Mapper<IMSI> getIMSIMapper(DatabaseConfiguration config) {
        return getIMSIMapper(config, null);
    }
    
    /**
     * Uses a caller-supplied Connection with an explicit schema and table. The factory stores only
     * the mapper built from it, not the connection.
     */
    public synchronized static Mapper<IMSI> getIMSIMapper(Connection connection, String schema, String table, Set<String> dataNames) {
        if(imsiMapper == null) {
            try {
                imsiMapper = new ImsiMapper(connection, schema, table, dataNames);
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MapperException(e.getMessage());
            } 
        }
        return imsiMapper;
    }
    
    public synchronized static Mapper<IMSI> getIMSIMapper(Connection connection, String schema, String table) {
        return getIMSIMapper(connection, schema, table, null);
    }
    
    
    /**
     * ImeiTac
     **/
    //Redis Mapper
    public synchronized static Mapper<ImeiTac> getImeiTacMapper(String redisHost, int redisDb, JedisPool jedisPool, Set<String> dataNames) {
        // Same Redis pattern as for IMSI. The pool, host and database index are used only while no
        // ImeiTac mapper exists yet.
        if(imeiTacMapper == null)
            imeiTacMapper = new ImeiTacRedisMapperHash(jedisPool,redisHost,redisDb,dataNames); 
        return imeiTacMapper;
    }
    
    public synchronized static Mapper<ImeiTac> getImeiTacMapper(String redisHost, int redisDb, JedisPool jedisPool) {
        return getImeiTacMapper(redisHost, redisDb, jedisPool, null);
    }
    
    //SQL Mapper
    public synchronized static Mapper<ImeiTac> getImeiTacMapper(DatabaseConfiguration config, Set<String> dataNames) {
        // The new MapperException carries only the SQLException message, so the original cause is
        // not attached to it.
        if(imeiTacMapper == null) {
            try {
                imeiTacMapper = new ImeiTacMapper(config, dataNames); 
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MapperException(e.getMessage());
            }
        }
        return imeiTacMapper;
    }
    
    /**
     * Unlike the neighbouring overloads, this one lets SQLException reach the caller as it is, not
     * as a MapperException.
     */
    public synchronized static Mapper<ImeiTac> getImeiTacMapper(DatabaseConfiguration config, String where, Set<String> dataNames) throws SQLException {
        // Nothing is caught here, so no stack trace is printed, and after a failure the field
        // stays null.
        if(imeiTacMapper == null) {
            imeiTacMapper = new ImeiTacMapper(config, where, dataNames); 
        }
        return imeiTacMapper;
    }
    
    public synchronized static Mapper<ImeiTac> getImeiTacMapper(DatabaseConfiguration config, Set<String> dataNames, Long updateInterval) {
        if(imeiTacMapper == null) {
            try {
                imeiTacMapper = new ImeiTacMapper(config, dataNames, updateInterval); 
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MapperException(e.getMessage());
            }
        }
        return imeiTacMapper;
    }
    
    /**
     * Like the other where overload, this declares SQLException instead of wrapping it, so callers
     * must catch or declare it.
     */
    public synchronized static Mapper<ImeiTac> getImeiTacMapper(DatabaseConfiguration config, String where, Set<String> dataNames, Long updateInterval) throws SQLException {
        if(imeiTacMapper == null) {
            imeiTacMapper = new ImeiTacMapper(config, where, dataNames, updateInterval); 
        }
        return imeiTacMapper;
    }
    
    /**
     * Calls the two-argument configuration overload with null dataNames.
     */
    public synchronized static Mapper<ImeiTac> getImeiTacMapper(DatabaseConfiguration config) {
        return getImeiTacMapper(config, null);
    }
    
    /**
     * Same connection-based pattern as for IMSI, with failures wrapped in MapperException.
     */
    public synchronized static Mapper<ImeiTac> getImeiTacMapper(Connection connection, String schema, String table, Set<String> dataNames) {
        if(imeiTacMapper == null) {
            try {
                imeiTacMapper = new ImeiTacMapper(connection, schema, table, dataNames); 
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MapperException(e.getMessage());
            }
        }
        return imeiTacMapper;
    }
    
    public synchronized static Mapper<ImeiTac> getImeiTacMapper(Connection connection, String schema, String table) {
        return getImeiTacMapper(connection, schema, table, null);
    }
    
    
    /**
     * CellIdentifierMapper
     **/
    //Redis Mapper.
    public synchronized static Mapper<CellIdentifier> getCellIdentifierMapper(String redisHost, int redisDb, JedisPool jedisPool, Set<String> dataNames) {
        // Builds a CellIdentifierRedisMapperHash only when no cell mapper exists. A SQL-built cell
        // mapper already in the field is returned instead.
        if(cellIdentifierMapper == null)
            cellIdentifierMapper = new CellIdentifierRedisMapperHash(jedisPool,redisHost,redisDb,dataNames); 
        return cellIdentifierMapper;
    }
    
    public synchronized static Mapper<CellIdentifier> getCellIdentifierMapper(String redisHost, int redisDb, JedisPool jedisPool) {
        return getCellIdentifierMapper(redisHost, redisDb, jedisPool, null);
    }
    
    //SQL Mapper.
    public synchronized static Mapper<CellIdentifier> getCellIdentifierMapper(DatabaseConfiguration config, Set<String> dataNames) {
        // CellIdentifier has no where-string overloads, so SQL cell mappers are built only from a
        // configuration or a connection.
        if(cellIdentifierMapper == null) {
            try {
                cellIdentifierMapper = new CellIdentifierMapper(config, dataNames); 
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MapperException(e.getMessage());
            }
        }
        return cellIdentifierMapper;
    }
    
    /**
     * The boxed updateInterval is passed through unchanged, null included.
     */
    public synchronized static Mapper<CellIdentifier> getCellIdentifierMapper(DatabaseConfiguration config, Set<String> dataNames, Long updateInterval) {
        if(cellIdentifierMapper == null) {
            try {
                cellIdentifierMapper = new CellIdentifierMapper(config, dataNames, updateInterval); 
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MapperException(e.getMessage());
            }
        }
        return cellIdentifierMapper;
    }
    
    /**
     * Calls the two-argument configuration overload with null dataNames.
     */
    public synchronized static Mapper<CellIdentifier> getCellIdentifierMapper(DatabaseConfiguration config) {
        return getCellIdentifierMapper(config, null);
    }
    
    public synchronized static Mapper<CellIdentifier> getCellIdentifierMapper(Connection connection, String schema, String table, Set<String> dataNames) {
        if(cellIdentifierMapper == null) {
            try {
                cellIdentifierMapper = new CellIdentifierMapper(connection, schema, table, dataNames);
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MapperException(e.getMessage());
            } 
        }
        return cellIdentifierMapper;
    }
    
    /**
     * This is the only overload that forwards noCommits, and it passes the flag straight to the
     * constructor.
     */
    public synchronized static Mapper<CellIdentifier> getCellIdentifierMapper(Connection connection, String schema, String table, Set<String> dataNames, Long updateInterval, boolean noCommits){
        if(cellIdentifierMapper == null) {
            try {
                cellIdentifierMapper = new CellIdentifierMapper(connection, schema, table, dataNames, updateInterval, noCommits);
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MapperException(e.getMessage());
            } 
        }
        return cellIdentifierMapper;
    }
    
    /**
     * Reaches the four-argument connection overload with null dataNames, so noCommits is not set
     * here.
     */
    public synchronized static Mapper<CellIdentifier> getCellIdentifierMapper(Connection connection, String schema, String table) {
        return getCellIdentifierMapper(connection, schema, table, null);
    }
    
    /**
     * Passes null dataNames into the six-argument overload, keeping updateInterval and noCommits.
     */
    public synchronized static Mapper<CellIdentifier> getCellIdentifierMapper(Connection connection, String schema, String table, Long updateInterval, boolean noCommits) {
        return getCellIdentifierMapper(connection, schema, table, null, updateInterval, noCommits);
    }
    
}
