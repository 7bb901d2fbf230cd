/*
 * Binds the generic Redis hash mapper to subscriber IMSI records under the "crm" channel. The
 * "imsi" column is the key, read as a long from both database rows and channel messages.
 */
package com.ericsson.bigdata.mapper.redis.hash;

import com.ericsson.bigdata.common.identifier.IMSI;
import com.ericsson.bigdata.mapper.MapperException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.JedisPool;

public class ImsiRedisMapperHash extends RedisMapperHashValue<IMSI> {
    private static final String myChannel = "crm";
    public ImsiRedisMapperHash(JedisPool jedisPool, String host, int redisDb, Set<String> dataNames) {
        super(jedisPool, host, myChannel, redisDb, dataNames);
    }

    @Override
    protected IMSI readKey(String key) {
        // IMSIs exceed int range, hence Long.parseLong; a non-numeric message throws
        // NumberFormatException in the subscriber.
        return new IMSI(Long.parseLong(key));
    }

    @Override
    protected Set<String> getKeyNames() {
        Set<String> keyNames = new HashSet<String>();
        keyNames.add("imsi");
        return keyNames;
    }

    @Override
    protected IMSI getIdentifierFromDatabaseRow(ResultSet rs) {
        try {
            long imsi = rs.getLong("imsi");
            // getLong yields 0 for SQL NULL; wasNull makes such rows return null instead of
            // IMSI(0).
            return rs.wasNull() ? null : new IMSI(imsi);
        } catch (SQLException e) {
            throw new MapperException("IMSI cannot be retrieved: " + e.getMessage());
        }
    }
}
