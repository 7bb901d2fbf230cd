package com.ericsson.bigdata.mapper.redis.hash;

import com.ericsson.bigdata.common.identifier.CellIdentifier;
import com.ericsson.bigdata.mapper.MapperException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.JedisPool;

/**
 * Redis based mapper for Network Location mapping information.
 *
 *
 */
public class CellIdentifierRedisMapperHash extends RedisMapperHashValue<CellIdentifier> {

    /**
     * The channel name is both the pub/sub channel and the Redis key prefix, so keys look like
     * "cell:<locationId>".
     */
    private static final String myChannel = "cell";
    public CellIdentifierRedisMapperHash(JedisPool jedisPool, String host, int redisDb, Set<String> dataNames) {
        super(jedisPool, host, myChannel, redisDb, dataNames);
    }

    @Override
    protected CellIdentifier readKey(String key) {
        // Published messages carry only the location id, so the rebuilt key gets an empty rat to
        // match identifierToHashKey.
        return new CellIdentifier("", key);
    }

    /**
     * When we are in the case where RAT isn't specified in the data (reference data only contains locationId),
     * the key needs to be built only with the base identifier (with empty rat). However, in mediation, the CellIdentifier
     * that will be converted to an id could have a rat coming from the input data. Therefore to avoid
     * building different keys, we use in map name, a cellIdentifier with an empty rat
     * @param id the identifier coming from mediation
     * @return the identifier transformed to fit the key structure
     */
    @Override
    protected CellIdentifier identifierToHashKey(CellIdentifier id) {
        if (id == null) {
            return null;
        }
        if ("".equals(id.getRat())) {
            return id;
        } else {
            // Drops the rat so that identifiers differing only by rat share one cache entry and
            // one Redis key.
            return new CellIdentifier("", id.getLocationId());
        }
    }

    @Override
    protected Set<String> getKeyNames() {
        Set<String> keyNames = new HashSet<String>();
        keyNames.add("location_identifier");
        return keyNames;
    }

    @Override
    protected CellIdentifier getIdentifierFromDatabaseRow(ResultSet rs) {
        try {
            String locationId = rs.getString("location_identifier");
            // A null location_identifier yields a null identifier rather than one built from null.
            return rs.wasNull() ? null : new CellIdentifier("", locationId);
        } catch (SQLException e) {
            throw new MapperException("Cell ID cannot be retrieved: " + e.getMessage());
        }
    }

    /**
     * we don't store rat in redis, so oit should not be stored in the channel either
     */
    @Override
    protected String id_toString(CellIdentifier id) {
        // Must agree with readKey: writing only the location id lets a published message be turned
        // back into the same cache key.
        return id.getLocationId(); 
    }
}
