/*
 * Binds the generic Redis hash mapper to device TAC records under the "tac" channel. The numeric
 * "tac" column identifies each database row, and integers published on the channel rebuild the
 * matching cached identifier.
 */
package com.ericsson.bigdata.mapper.redis.hash;

import com.ericsson.bigdata.common.identifier.ImeiTac;
import com.ericsson.bigdata.mapper.MapperException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.JedisPool;

/**
 * Redis based mapper for IMEI/TAC mapping information.
 *
 *
 */
public class ImeiTacRedisMapperHash extends RedisMapperHashValue<ImeiTac> {
    private static final String myChannel = "tac";
    public ImeiTacRedisMapperHash(JedisPool jedisPool, String host, int redisDb, Set<String> dataNames) {
        super(jedisPool, host, myChannel, redisDb, dataNames);
    }

    @Override
    protected ImeiTac readKey(String key) {
        // A channel message such as "3522020" becomes ImeiTac(3522020); a non-numeric or
        // out-of-int-range message throws NumberFormatException inside the subscriber.
        return new ImeiTac(Integer.parseInt(key));
    }

    @Override
    protected Set<String> getKeyNames() {
        Set<String> keyNames = new HashSet<String>();
        keyNames.add("tac");
        return keyNames;
    }

    @Override
    protected ImeiTac getIdentifierFromDatabaseRow(ResultSet rs) {
        try {
            int tac = rs.getInt("tac");
            // getInt returns 0 for SQL NULL, so wasNull separates a missing tac (null) from a real
            // 0.
            return rs.wasNull() ? null : new ImeiTac(tac);
        } catch (SQLException e) {
            throw new MapperException("IMEI TAC cannot be retrieved: " + e.getMessage());
        }
    }
}
