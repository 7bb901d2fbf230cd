package com.ericsson.bigdata.mapper.redis.hash;

import com.ericsson.bigdata.common.column.ColumnConfiguration;
import com.ericsson.bigdata.common.column.ColumnConfigurationManager;
import com.ericsson.bigdata.common.column.Dimension;
import com.ericsson.bigdata.common.identifier.Identifier;
import com.ericsson.bigdata.mapper.Mapper;
import com.ericsson.bigdata.mapper.MapperException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPubSub;

/**
 * Abstract Redis based mapping class. Extended by
 * <UL>
 * <LI>IMSI/CRM mapper {@link ImsiRedisMapperHash}
 * <LI>IMEI/TAC mapper {@link ImeiTacRedisMapperHash}
 * <LI>Cell/Network Location mapper {@link CellIdentifierRedisMapperHash}
 * </UL>
 * It uses the information stored in the Redis as reference information.
 * If the key does know exist, then the resulting data mapping is empty.<br>
 * Reference information are stored on a specific Redis DB, defined in the configuration file.<br>
 * The key is <code>channel:id</code>, where id is the string representation of the mapped information
 * (imsi, imei, cellidentifier).<br>
 * The value is a Redis hash that contains field-value mappings.<br>
 * Examples:
 * <UL>
 * <LI><code>'enodebId':'1010'</code>
 * <LI><code>'enodebId':'1011', 'sectorId':'2'</code>
 * <LI><code>'user_type':'TT_1','service_group1':'EXTERNAL_VIDEO_1','service_group2':'SOCIAL_NETWORKING_1','service_group3':'EXTERNAL_VIDEO_1','id_group':'CONSUMER_1','cust_subtype':'3MOBILE_1'</code>
 * <LI><code>'tac':'3522020564','manufacturer':'APPLE_1','model':'IPHONE 5','operating_system':'IOS_1','network_capabilities':'2G_0_EDGE_0_3G_1_HSDPA_1_HSUPA_1_LTE_1'</code>
 * </UL>
 * Updates published on the mapper's channel refresh the in-memory cache.
 * The table can be preloaded using the <code>preloadData(...)</code> method.
 *
 */
public abstract class RedisMapperHashValue<T extends Identifier> extends Mapper<T> {
    /**
     * Used for lookups and writes; a subscribed Jedis connection cannot issue ordinary commands,
     * hence the second connection.
     */
    private Jedis remoteJedis;
    private Jedis subscriberJedis;
    private final Subscriber subscriber;
    protected final String channel;

    /**
     * Guarded by the synchronized preloadData so the load runs once even if it fails.
     */
    private boolean preloadAttempted = false;
    private final Set<String> keyNames;
    private Set<String> dataNames;
    private ColumnConfiguration columnConfiguration;

    /**
     * Loads information from the Redis instance of the given pool, on the given DB.
     *
     * @param jedisPool
     *            pool providing the Redis connections
     * @param host
     *            redis instance host name/IP address
     * @param channel
     *            channel name, also used as key prefix
     * @param redisDb
     *            Redis DB number on the given instance
     * @param dataNames
     *            data columns to map (null for all)
     */

    RedisMapperHashValue(JedisPool jedisPool, String host, String channel, int redisDb, Set<String> dataNames) {
        // Calls the subclass override from the constructor, so getKeyNames must not depend on
        // subclass fields.
        this.keyNames = getKeyNames();
        this.channel = channel;

        remoteJedis = jedisPool.getResource();
        subscriberJedis = jedisPool.getResource();
        // Both connections must use the same DB, otherwise notified keys would be read from a
        // different DB than they were written to.
        remoteJedis.select(redisDb);
        subscriberJedis.select(redisDb);

        this.dataNames = dataNames;

        this.subscriber = new Subscriber();
        this.columnConfiguration = ColumnConfigurationManager.getInstance().getConfiguration();

        // subscribe blocks until unsubscribed, so it runs on its own thread; the constructor
        // returns before the subscription is active, and messages published meanwhile are missed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // subscribe to a channel
                logger.debug("Subscribing to <" + channel + "> channel. This thread will be blocked.");
                subscriberJedis.subscribe(subscriber, channel);
                logger.debug("Subscription ended.");
            }
        }).start();

    }

    /**
     * List the mapping table columns names to use as the identifier (index or key).
     *
     * @return the set of column names to use as key
     */
    protected abstract Set<String> getKeyNames();
    @Override
    protected int getKeyColumnCount() {
        return keyNames.size();
    }

    /**
     * Transforms the identifier into the key used in the cache and in Redis.
     * By default the identifier is used as is.
     * @param id the identifier coming from mediation
     * @return the identifier transformed to fit the key structure
     */
    protected T identifierToHashKey(T id){
        // Identity by default; subclasses override to normalise ids so lookups and stored keys
        // agree.
        return id;
    }

    /**
     * Setup the columns definitions for this mapper instance. It uses the
     * database's metadata of the reference object to identify the column names
     * and their respective type.
     *
     * @param connection
     *            database's connection
     * @param schema
     *            mapping table schema
     * @param table
     *            mapping table name
     * @param where
     *            where clause to apply to select mapping (can be null or empty
     *            if none needed)
     *
     */
    private void loadColumnDefinitions(Connection connection, String schema, String table, String where) {

        // initializes the internal structures
        keyColumns = new ArrayList<Dimension>();
        // Clearing the cached unmodifiable views forces them to be rebuilt from the new lists.
        keyColumnsUnmodifiableCopy = null;
        dataColumns = new ArrayList<Dimension>();
        dataColumnsUnmodifiableCopy = null;

        try {
            DatabaseMetaData md = connection.getMetaData();
            // The "%" pattern matches every column; columns 4 and 5 of getColumns are COLUMN_NAME
            // and DATA_TYPE.
            ResultSet rs = md.getColumns(null, schema, table, "%");
            logger.info("Reading MetaData from " + schema +"." + table);

            while (rs.next()) {
                String columnName = rs.getString(4);
                // Key columns are checked first, so a key name also listed in dataNames is
                // registered only as a key.
                if (keyNames.contains(columnName)) {
                    int columnType = rs.getInt(5);
                    Dimension columnDefinition = new Dimension(columnName, columnType);
                    logger.debug("Registering key column " + columnName);
                    keyColumns.add(columnDefinition);

                } else if (dataNames == null || (dataNames != null && dataNames.contains(columnName))) {
                    int columnType = rs.getInt(5);
                    Dimension columnDefinition = new Dimension(columnName, columnType);
                    logger.debug("Registering dimension column " + columnName);
                    dataColumns.add(columnDefinition);
                }
            }
            rs.close();
        } catch (SQLException e) {
            System.out.println("loadcolumnDefintions " + e.getMessage());
            throw new MapperException(e.getMessage());
        }
    }

    /**
     * Returns a mapper specific object matching the ResultSet current row.
     * @param rs cursor on a ResultSet row
     * @return the id
     */
    protected abstract T getIdentifierFromDatabaseRow(ResultSet rs);

    /**
     * Returns the data fields of the current database row
     *
     * @param row
     *            current row of the database result set
     * @return the data fields mapped by dimension
     */
    protected Map<Dimension, Object> getMappedDataEntryFromDatabaseRow(ResultSet row) {
        Map<Dimension, Object> data = new HashMap<>();
        List<Dimension> columns = getDataColumnDefinitions();
        for (Dimension dim : columns) {
            Object o = null;
            int type = dim.getSqlType();
            String name = dim.getName();
            // TODO: robustness for the case fields are missing
            try {
                switch (type) {
                case Types.SMALLINT:
                    o = row.getShort(name);
                    break;
                case Types.INTEGER:
                    o = row.getInt(name);
                    break;
                case Types.BIGINT:
                    o = row.getLong(name);
                    break;
                case Types.FLOAT:
                    o = row.getFloat(name);
                    break;
                case Types.DOUBLE:
                    o = row.getDouble(name);
                    break;
                case Types.REAL:
                    o = row.getFloat(name);
                    break;
                case Types.VARCHAR:
                    o = row.getString(name);
                    break;
                default:
                    // Unlisted types such as CHAR, DATE or DECIMAL are stored as null.
                    System.err.println("Unknown SQL data type (" + type + ") for column " + name);
                    o = null;
                    break;
                }
                // Primitive getters return 0 for SQL NULL, so wasNull turns those back into null.
                o = row.wasNull() ? null : o;
                data.put(dim, o);
            } catch (SQLException e) {
                throw new MapperException("An SQL exception occurred: " + e.getMessage());
            }
        }
        return data;
    }

    /**
     * Pre-populate the mapping table data into the in-memory cache and into Redis.
     * The mapping table is accessed as follows:
     *
     * <code><PRE>
     * SELECT [key and data columns, or * if no data columns given] FROM [database_schema].[table] [WHERE [filter]]
     * </PRE></code>
     *
     * Only the first call performs the load.
     *
     * @param connection
     *            database's connection
     * @param schema
     *            mapping table schema
     * @param table
     *            mapping table name
     * @param where
     *            where clause to apply to select mapping (can be null or empty
     *            if none needed)
     * @throws MapperException
     *             if there is an error during data load.
     */
    public synchronized void preloadData(Connection connection, String schema, String table, String where) {
        // Repeated calls are no-ops even when the first attempt threw.
        if (!preloadAttempted) {
            preloadAttempted = true;

            // get the column definitions (names, type)
            loadColumnDefinitions(connection, schema, table, where);

            // prepare sql mapping data query
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ");
            // With null dataNames the query selects every column, which loadColumnDefinitions also
            // registered as data columns.
            if (dataNames == null) {
                sb.append("*");
            } else {
                for (String key : keyNames) {
                    sb.append(key).append(", ");
                }
                for (String key : dataNames) {
                    sb.append(key).append(", ");
                }
                // remove the last comma
                sb.setLength(sb.length() - 2);
            }
            // schema, table and where are concatenated into SQL unescaped.
            sb.append(" FROM " + schema + "." + table);
            if (where != null && !where.isEmpty()) {
                sb.append(" WHERE " + where);
            }

            logger.info("about to execute: " + sb.toString());
            try {

                ResultSet rs = connection.createStatement().executeQuery(sb.toString());

                try {
                    // A commit failure is only logged; the load proceeds with the already executed
                    // result set.
                    connection.commit();
                } catch (Exception e) {
                    logger.error("Caught exception trying to do connection.commit()1: <" + e + ">");
                }

                while (rs.next()) {
                    // Each row is written to Redis before it goes to the cache, so the Redis hash
                    // reflects the database even when the cache entry is later replaced.
                    putIntoRemoteJedis(rs);
                    cache.put(getIdentifierFromDatabaseRow(rs), getMappedDataEntryFromDatabaseRow(rs));
                }
                rs.getStatement().close();
            } catch (SQLException sqle) {
                throw new MapperException("SQLException while querying mappings to load in-memory cache:<"
                        + sb.toString() + ">/" + sqle.getMessage());
            }
        }
    }

    /**
     * Puts information (key, value) in the remote jedis
     * The redis key is a combination of channel and id. (channel:id like "cell:1" )
     * The stored value is a set of fields as in fileds of the mapper; but this function doesn put null fileds in the
     * remote jedis
     * For instance for cell identifier :" enbId" = 1
     *                                    "cellId" =1
     *                                     "sectorId" = null won't go to remote jedis
     *
     * @param rs sql result set
     */
    protected void putIntoRemoteJedis(ResultSet rs){
        T id = getIdentifierFromDatabaseRow(rs);
        Map<Dimension, Object> map = getMappedDataEntryFromDatabaseRow(rs);
        Map<String, String> record = new HashMap<String, String>();
        for (Entry<Dimension, Object> e : map.entrySet()) {
            // Null fields are left out since a Redis hash cannot hold null; readers see them as
            // absent fields.
            if (e.getValue() != null) {
                record.put(e.getKey().toString(), e.getValue().toString());
            }
        }

        // A row with no non-null field has no hash to write; Redis rejects an empty one.
        if (!record.isEmpty()) {
            remoteJedis.hmset(channel + ":" + id_toString(id), record);
        }
    }

    @Override
    public Map<Dimension, Object> get(T id) {
        Map<Dimension, Object> retMap = null;

        // A null id, or one the subclass maps to null, returns null rather than an empty map.
        T hashKey = identifierToHashKey(id);
        if (hashKey != null) {

            // Misses are cached by queryRedis, so each unknown key goes to Redis only once until a
            // publish refreshes it.
            if (cache.containsKey(hashKey)) {
                // If the requested key is in the cache, return it
                retMap = cache.get(hashKey);
            } else {
                // else, if and only if it is allowed do following steps
                // TODO : check if we should allow calls to the in_memory_cache.properties disable_on_demand_mapping
                retMap = queryRedis(hashKey);
            }
        }
        return retMap;
    }

    /**
     * Queries the Redis instance for the given {@link Identifier}.
     *
     * @param id
     *            key we want to search
     * @return a Map corresponding to the {@link Dimension}, if existing; otherwise, an empty Map.
     */
    private synchronized Map<Dimension, Object> queryRedis(T id) {
        Map<Dimension, Object> value = null;
        String key = writeKey(id);
        Map<String, String> redisAnswer = remoteJedis.hgetAll(key); // message. Contains key and channel

        // An empty hash means no such key; the empty result is cached so later lookups skip Redis.
        if (redisAnswer.isEmpty()) {
            // Nothing to return
            value = new HashMap<>();
            // Update the cache
            cache.put(id, value);
        } else {
            value = parseFromRedisHash(redisAnswer);
            // Update the cache
            cache.put(id, value);
        }
        return value;
    }

    private Map<Dimension, Object> parseFromRedisHash(Map<String, String> value){
        Map<Dimension, Object> res = new HashMap<Dimension, Object>();
        Iterator<Entry<String, String>> it = value.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> entry = it.next();
            // Field names are resolved through the global column configuration, not the columns
            // read from the database.
            Dimension dim = columnConfiguration.getDimension(entry.getKey());
            // Fields outside dataNames are ignored, so Redis entries never widen the set of mapped
            // columns.
            if (dataNames == null || (dataNames != null && dataNames.contains(entry.getKey()))) {
                res.put(dim, readObject(dim.getSqlType(),entry.getValue() ));
            }
            // Removing entries empties the caller's map.
            it.remove(); // avoids a ConcurrentModificationException
        }
        return res;
    }

    class Subscriber extends JedisPubSub {
        @Override
        public void onMessage(String channel, String message){
            // The message is the id as written by id_toString, so it is combined with the channel
            // into the same key writeKey produces.
            String key = channel + ":" + message;
            Map<String, String> redisAnswer;
            // remoteJedis is shared with queryRedis and preloadData, so it is used under their lock.
            synchronized (RedisMapperHashValue.this) {
                redisAnswer = remoteJedis.hgetAll(key);
            }
            // A deleted key yields an empty map, which then replaces the cached entry.
            Map<Dimension, Object> value = parseFromRedisHash(redisAnswer);
            logger.debug("New info on <" + channel + "> channel: <" + key + "> changed to <" + value + ">");

            // Update the cache
            cache.put(readKey(message), value);
        }
        @Override
        public void onSubscribe(String channel, int subscribedChannels) {

        }
        @Override
        public void onUnsubscribe(String channel, int subscribedChannels) {

        }
        @Override
        public void onPSubscribe(String pattern, int subscribedChannels) {

        }
        @Override
        public void onPUnsubscribe(String pattern, int subscribedChannels) {

        }
        @Override
        public void onPMessage(String pattern, String channel, String message) {

        }

    }

    /**
     * Store id object as a redis key in String representation
     *
     * @param id For instance for cell identifier : 1"
     * @return channel:1
     */
    protected String writeKey(T id) { 
        // The key string passes through writeObject with VARCHAR, so any change there changes the
        // Redis key format.
        return writeObject(Types.VARCHAR,channel + ":" + id_toString(id));
    }

    protected String id_toString(T id) {
        return id.toString();
    }

    /**
     * Retrieves the {@link Identifier} from the redis key encoded in String format
     *
     * @param key Key representation of the {@link Identifier}
     * @return Object read
     */
    protected abstract T readKey(String key);

    /**
     * Performs the Redis connection cleanup
     */
    public void close() {
        // Only the lookup connection is closed; the subscriber connection and its thread stay
        // open.
        remoteJedis.disconnect();
    }
}
