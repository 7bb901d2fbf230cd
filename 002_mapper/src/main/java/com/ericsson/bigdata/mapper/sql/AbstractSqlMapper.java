/*
 * Caches rows of one database table in memory, keyed by an identifier built from the key columns,
 * and serves them through get(). Construction reads column metadata, then loads at once when no
 * positive update interval is given; otherwise the first get() or preloadData() loads. A subclass
 * supplies the key dimensions, the identifier read from each row, the key fields of an identifier
 * and any extra column names. With a positive interval, get() consults the refdata_update_time
 * table at most once per interval and reloads everything when that table shows a change after the
 * last load. Loads, reloads, clear() and synchronized lookups lock the instance and share the
 * timestamp fields.
 */
package com.ericsson.bigdata.mapper.sql;

import com.ericsson.bigdata.common.column.Dimension;
import com.ericsson.bigdata.common.database.connection.DatabaseConfiguration;
import com.ericsson.bigdata.common.identifier.Identifier;
import com.ericsson.bigdata.mapper.Mapper;
import com.ericsson.bigdata.mapper.MapperException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractSqlMapper<T extends Identifier> extends Mapper<T> {

    /**
     * Replaced by reloadData(Connection), forceReload(Connection) and reload(), so later queries
     * use the most recently supplied connection.
     */
    protected Connection connection;
    protected final String schema;
    protected final String table;

    /**
     * Pairs a key dimension with the value to match; the name and SQL type come from the
     * dimension, and the value is bound as a statement parameter in loadDataImmediately().
     */
    protected class KeyField {
        private final Dimension dimension;
        private final Object value;

        KeyField(Dimension dimension, Object value) {
            this.dimension = dimension;
            this.value = value;
        }

        private Dimension getDimension() {
            return dimension;
        }

        private String getName() {
            return dimension.getName();
        }

        private int getSqlType() {
            return dimension.getSqlType();
        }

        private Object getValue() {
            return value;
        }

        private String toSqlFragment() {
            // The value is bound as a statement parameter when the query runs
            return getName() + " = ?";
        }

    }

    /**
     * Names of the key dimensions, built in the constructor from getKeyFieldDimensions(); a
     * metadata column whose name is here is registered as a key column.
     */
    protected final Set<String> keyNames;
    /**
     * Null means every non-key column is registered and the query selects *.
     */
    protected final Set<String> dataNames;
    /**
     * Added to the select list only when dataNames is set, skipping names already in dataNames;
     * null adds nothing.
     */
    protected final Set<String> extraNames;

    /**
     * Literal SQL condition appended after WHERE; null loads the whole table.
     */
    private final String where;
    /**
     * Set only by the identifier constructor; when present, its values fill the ? placeholders of
     * where, in list order.
     */
    private List<KeyField> whereKeyFields;
    /**
     * Milliseconds between checks of the update table; 0 means the constructor loads and get()
     * never checks for updates.
     */
    private final long updateInterval;
    /**
     * Set by preloadData() so it loads at most once; reset by clear().
     */
    private boolean preloadAttempted;
    /**
     * False before the first load and after clear(); while false, get() loads before looking up.
     */
    private boolean isLoaded;
    /**
     * True once a load has completed; clear() leaves it true, so later loads go through reload()
     * instead of a first load.
     */
    private boolean everLoaded;
    /**
     * Epoch milliseconds of the last update-table check or stamped load, used to allow at most one
     * check per updateInterval.
     */
    private long lastTimeCheckedRefUpdateTbl;
    /**
     * Time taken just before the last stamped load's query, or before the last reload; any
     * update_timestamp after it triggers a reload.
     */
    private Timestamp lastTimeCacheLoaded;

    /**
     * When true, no commit is issued after the select queries; only the last public constructor
     * can set it.
     */
    protected final boolean noCommits;

    public AbstractSqlMapper(DatabaseConfiguration config, Set<String> dataNames) throws SQLException {
        this(config, (String) null, dataNames);
    }

    public AbstractSqlMapper(DatabaseConfiguration config, Set<String> dataNames, Long updateInterval) throws SQLException {
        this(config, (String) null, dataNames, updateInterval);
    }

    public AbstractSqlMapper(DatabaseConfiguration config, T id, Set<String> dataNames) throws SQLException {
        this(config, id, dataNames, null);
    }

    protected AbstractSqlMapper(DatabaseConfiguration config, T id, Set<String> dataNames, Long updateInterval) throws SQLException {
        this(config.getJdbcConnection().getConnection(), config.getSchemaName(), config.getTableName(), id, dataNames, updateInterval);
    }

    /**
     * Always uses an interval of 0, so the table is loaded before the constructor returns.
     */
    protected AbstractSqlMapper(DatabaseConfiguration config, String where, Set<String> dataNames) throws SQLException {
        this.noCommits = false;
        // getKeyNames() and getExtraNames() run here, before the subclass constructor body, so
        // their implementations may rely only on static state.
        this.keyNames = getKeyNames();
        this.extraNames = getExtraNames();
        this.connection = config.getJdbcConnection().getConnection();
        this.schema = config.getSchemaName();
        this.table = config.getTableName();
        this.updateInterval = 0;
        this.where = where;
        this.dataNames = dataNames;
        finishConstructing();
    }

    protected AbstractSqlMapper(DatabaseConfiguration config, String where, Set<String> dataNames, Long updateInterval) throws SQLException {
        this.noCommits = false;
        this.keyNames = getKeyNames();
        this.extraNames = getExtraNames();
        this.connection = config.getJdbcConnection().getConnection();
        this.schema = config.getSchemaName();
        this.table = config.getTableName();
        // Null or non-positive intervals become 0: null or -5 gives 0, while 60000 stays 60000.
        this.updateInterval = (updateInterval != null && updateInterval > 0) ? updateInterval : 0;
        this.where = where;
        this.dataNames = dataNames;
        finishConstructing();
    }

    public AbstractSqlMapper(Connection connection, String schema, String table, Set<String> dataNames) throws SQLException {
        this(connection, schema, table, (String) null, dataNames, null);
    }

    public AbstractSqlMapper(Connection connection, String schema, String table, T id, Set<String> dataNames) throws SQLException {
        this(connection, schema, table, id, dataNames, null);
    }

    protected AbstractSqlMapper(Connection connection, String schema, String table, T id, Set<String> dataNames, Long updateInterval) throws SQLException {
        this.noCommits = false;
        this.keyNames = getKeyNames();
        this.extraNames = getExtraNames();
        this.updateInterval = (updateInterval != null && updateInterval > 0) ? updateInterval : 0;
        this.connection = connection;
        this.schema = schema;
        this.table = table;
        // Both whereKeyFields and where come from getKeyFields(id), which must list fields in the
        // same order each call so each ? lines up with its bound value.
        this.whereKeyFields = (id == null ? null : getKeyFields(id));
        this.where = (id == null ? null : toSqlFragment(id));
        this.dataNames = dataNames;
        finishConstructing();
    }

    protected AbstractSqlMapper(Connection connection, String schema, String table, String where, Set<String> dataNames, Long updateInterval) throws SQLException {
        this.noCommits = false;
        this.keyNames = getKeyNames();
        this.extraNames = getExtraNames();
        this.connection = connection;
        this.schema = schema;
        this.table = table;
        this.updateInterval = (updateInterval != null && updateInterval > 0) ? updateInterval : 0;
        this.where = where;
        this.dataNames = dataNames;
        finishConstructing();
    }

    public AbstractSqlMapper(Connection connection, String schema, String table, Set<String> dataNames, Long updateInterval, boolean noCommits) throws SQLException {
        this.noCommits = noCommits;
        this.keyNames = getKeyNames();
        this.extraNames = getExtraNames();
        this.where = null;
        this.dataNames = dataNames;
        this.updateInterval = (updateInterval != null && updateInterval > 0) ? updateInterval : 0;
        this.connection = connection;
        this.schema = schema;
        this.table = table;
        finishConstructing();
    }

    /**
     * Metadata is read first so the column lists exist before any load; with a positive
     * updateInterval no data is loaded here.
     */
    private void finishConstructing() throws SQLException {
        loadColumnDefinitions();
        if (updateInterval == 0) {
            loadDataImmediately(true);
        }
    }

    /**
     * Duplicate dimension names collapse into one entry, so getKeyColumnCount() counts distinct
     * names.
     */
    private Set<String> getKeyNames() {
        Dimension[] ds = getKeyFieldDimensions();
        HashSet<String> kns = new HashSet<String>(ds.length);
        for (Dimension d : ds) {
            kns.add(d.getName());
        }
        return kns;
    }

    protected abstract Dimension[] getKeyFieldDimensions();

    protected abstract Set<String> getExtraNames();

    protected abstract List<KeyField> getKeyFields(T id);

    /**
     * Rebuilds keyColumns and dataColumns from JDBC metadata for schema.table; any SQL failure
     * becomes a MapperException, which aborts construction.
     */
    private void loadColumnDefinitions() {
        keyColumns = new ArrayList<Dimension>();
        dataColumns = new ArrayList<Dimension>();
        try {
            DatabaseMetaData md = connection.getMetaData();
            // The % pattern matches every column of the table.
            ResultSet rs = md.getColumns(null, schema, table, "%");

            logger.info("Reading MetaData from " + schema + "." + table);
            while (rs.next()) {
                String columnName = rs.getString(4); // Columnname - no
                // tablename
                if (keyNames.contains(columnName)) {
                    // Column 5 of getColumns is the java.sql.Types code, which later selects the
                    // getter used to read the value.
                    int columnType = rs.getInt(5);
                    Dimension columnDefinition = new Dimension(columnName, columnType);
                    logger.debug("Registering key column " + columnName);
                    keyColumns.add(columnDefinition);
                } else if (dataNames == null || dataNames.contains(columnName)) {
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
     * Joins key fields with AND: fields a and b give "a = ? AND b = ?", and no fields give an
     * empty string.
     */
    private String toSqlFragment(T id) {
        List<KeyField> keyFields = getKeyFields(id);
        StringBuilder sqlFragment = new StringBuilder();
        for (KeyField k : keyFields) {
            sqlFragment.append((sqlFragment.length() == 0 ? "" : " AND ")).append(k.toSqlFragment());
        }
        return sqlFragment.toString();
    }

    protected abstract T getIdentifierFromDatabaseRow(ResultSet row);

    //@formatter:off
	// NOTE:
	// This methods purpose is to enable different identifier types to be cached under the same key.
	// The classic example is CellIdentifier(locationId).
	// CellIdentifier is unique when RAN technology is appended, so it makes little sense to retain that here.
	// Turning a CellIdentifier into a CellIdentifier(ran="", locationId) means the technology is ignored when caching data rows!
	//@formatter:on
    protected T identifierToHashKey(T id) {
        return id;
    }

    /**
     * Reads each registered data column of the current row by its SQL type and maps a NULL value
     * to null rather than the getter's 0 or false; a NULL INTEGER column yields null, not 0.
     */
    protected Map<Dimension, Object> getMappedDataEntryFromDatabaseRow(ResultSet rs) {
        Map<Dimension, Object> data = new HashMap<Dimension, Object>();
        List<Dimension> columns = getDataColumnDefinitions();
        for (Dimension dim : columns) {
            Object o = null;
            int type = dim.getSqlType();
            String name = dim.getName();

            try {
                switch (type) {
                    case java.sql.Types.BOOLEAN:
                        o = rs.getBoolean(name);
                        break;
                    case java.sql.Types.BIT:
                        o = rs.getBoolean(name);
                        break;
                    case java.sql.Types.SMALLINT:
                        o = rs.getShort(name);
                        break;
                    case java.sql.Types.INTEGER:
                        o = rs.getInt(name);
                        break;
                    case java.sql.Types.BIGINT:
                        o = rs.getLong(name);
                        break;
                    case java.sql.Types.FLOAT:
                        o = rs.getFloat(name);
                        break;
                    case java.sql.Types.REAL:
                        o = rs.getFloat(name);
                        break;
                    case java.sql.Types.DOUBLE:
                        o = rs.getDouble(name);
                        break;
                    case java.sql.Types.VARCHAR:
                        o = rs.getString(name);
                        break;
                    // Types not listed, such as DATE, are always stored as null, so they never
                    // fail the type check in put().
                    default:
                        System.err.println("Unknown SQL data type (" + type + ") for column " + name);
                        o = null;
                        break;
                }
                o = (rs.wasNull() ? null : o);
                data.put(dim, o);
            } catch (SQLException e) {
                // A read failure aborts the whole row and, when called from loadDataImmediately(),
                // the whole load.
                throw new MapperException("An SQL exception occurred: " + e.getMessage());
            }
        }
        return data;
    }

    @Override
    public Map<Dimension, Object> get(T id) {
        // Never returns null: a null id, a null hash key or a missing entry all give a new empty
        // map.
        Map<Dimension, Object> retMap = null;
        if (id != null) {
            // Loads the cache, or reloads it when the reference data has been updated, before the lookup.
            synchronized (this) {
                // With updateInterval 0 the update table is never consulted here, so only a
                // missing or cleared cache triggers a load.
                if (!isLoaded || !everLoaded || (updateInterval > 0 && lastCheckWasFarEnoughAgoAndRefUpdateTblSaysRefUpdateIsNeeded())) {
                    doTheReload();
                }
                // The lookup uses the normalized key, so it must match how rows were keyed when
                // loaded. It stays under the lock, so it never sees a cache another thread is reloading.
                T hashKey = identifierToHashKey(id);
                retMap = (hashKey == null ? null : cache.get(hashKey));
            }
        }
        if (retMap == null) {
            retMap = new HashMap<Dimension, Object>();
        }
        return retMap;
    }

    /**
     * The map must hold exactly one entry per data column, and each non-null value must match its
     * column type as checkDataType() defines, so an INTEGER column needs an Integer; the row is
     * stored under id as given, not through identifierToHashKey().
     */
    protected void put(T id, Map<Dimension, Object> data) {
        List<Dimension> columns = getDataColumnDefinitions();
        int length = columns.size();
        if (data.size() != length) {
            throw new MapperException("The number of columns in mapped data (" + data.size() + ") differs from the number of columns in the data definition (" + length + ")");
        }
        for (Dimension dim : columns) {
            Object o = data.get(dim);
            // Null stands for a database NULL and skips the type check.
            if (o == null) {
                continue;
            }
            int sqlType = dim.getSqlType();
            if (!checkDataType(o, sqlType)) {
                throw new MapperException("Object type at position " + dim + " (" + o.getClass().getName() + ") dows not match SQL data type specification (" + sqlType + ")");
            }
        }
        cache.put(id, data);
    }

    /**
     * Accepts the same Java types the getters in getMappedDataEntryFromDatabaseRow() produce, so
     * rows read from the table always pass.
     */
    private boolean checkDataType(Object o, int sqlType) {
        switch (sqlType) {
            case java.sql.Types.BIT:
                return (o instanceof Boolean);
            case java.sql.Types.BOOLEAN:
                return (o instanceof Boolean);
            case java.sql.Types.SMALLINT:
                return (o instanceof Short);
            case java.sql.Types.INTEGER:
                return (o instanceof Integer);
            case java.sql.Types.BIGINT:
                return (o instanceof Long);
            case java.sql.Types.FLOAT:
                return (o instanceof Float);
            case java.sql.Types.REAL:
                return (o instanceof Float);
            case java.sql.Types.DOUBLE:
                return (o instanceof Double);
            case java.sql.Types.VARCHAR:
                return (o instanceof String);
        }
        return false;
    }

    @Override
    protected int getKeyColumnCount() {
        // Counts distinct key names, not key columns found in the metadata.
        return keyNames.size();
    }

    /**
     * Loads mapping data into memory.
     *
     * @param updateStamps
     *            <code>true</code> to record the load and check timestamps (initial loads),<br />
     *            <code>false</code> for loads done by <code>reload()</code>, whose caller<br />
     *            sets the timestamps itself.
     */
    protected void loadDataImmediately(boolean updateStamps) {
        // With dataNames set, the list is key names, then data names, then extra names not in
        // dataNames, each followed by ", "; keys {id} and data {a, b} give "SELECT id, a, b".
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");

        if (dataNames == null) {
            sb.append("*");
        } else {
            for (String key : keyNames) {
                sb.append(key).append(", ");
            }
            for (String key : dataNames) {
                sb.append(key).append(", ");
            }
            if (extraNames != null) {
                for (String key : extraNames) {
                    if (!dataNames.contains(key)) {
                        sb.append(key).append(", ");
                    }
                }
            }
            // Drops the trailing ", " left by the last appended name.
            sb.setLength(sb.length() - 2);
        }

        sb.append(" FROM " + schema + "." + table);

        if (where != null) {
            sb.append(" WHERE " + where);
        }

        // Taken before the query, so changes committed while it runs are newer than
        // lastTimeCacheLoaded and cause a later reload.
        Timestamp timeAtLoad = null;
        if (updateStamps) {
            timeAtLoad = new Timestamp(new Date().getTime());
        }

        logger.info("about to execute: " + sb.toString() + " at " + (new Timestamp(new Date().getTime())));
        ResultSet rs;
        try {
            // Only the identifier constructor sets whereKeyFields, so string conditions run as
            // plain statements with the SQL exactly as given.
            if (where != null && whereKeyFields != null) {
                PreparedStatement ps = connection.prepareStatement(sb.toString());
                int index = 1;
                for (KeyField k : whereKeyFields) {
                    ps.setObject(index++, k.getValue(), k.getSqlType());
                }
                rs = ps.executeQuery();
            } else {
                rs = connection.createStatement().executeQuery(sb.toString());
            }
            // A commit failure is only logged; the rows are still read.
            if (!noCommits) {
                try {
                    connection.commit();
                } catch (Exception e) {
                    logger.error("Caught exception trying to do connection.commit()2: <" + e + ">");
                }
            }
            logger.info("result set returned. about to put rows into cache:");
            // Rows are added to the existing cache; the caller must clear it first to drop rows no
            // longer in the table, as reload() does.
            while (rs.next()) {
                put(getIdentifierFromDatabaseRow(rs), getMappedDataEntryFromDatabaseRow(rs));
            }

            // Both flags are set only after every row is cached, so a failure above leaves them
            // unchanged.
            everLoaded = true;
            isLoaded = true;
            logger.info("rows have been put into cache. about to close statement/result set:");
            rs.getStatement().close();
        } catch (SQLException sqle) {
            throw new MapperException("SQLException while querying mappings to load in-memory cache:<" + sb.toString() + ">/" + sqle.getMessage());
        }

        // Unstamped loads leave both timestamps to doTheReload(), which sets them after reload()
        // returns.
        if (updateStamps) {
            lastTimeCheckedRefUpdateTbl = new Date().getTime();
            if (logger.isDebugEnabled()) {
                logger.debug("lastTimeCheckedRefUpdateTbl, after (re)load, was (re)set to (load finished at) " + (new Timestamp(lastTimeCheckedRefUpdateTbl)));
            } else if (logger.isInfoEnabled()) {
                logger.info("load finished at " + (new Timestamp(lastTimeCheckedRefUpdateTbl)));
            }

            lastTimeCacheLoaded = timeAtLoad;
            logger.debug("set lastTimeCacheLoaded to now(rightBeforeQuery): " + lastTimeCacheLoaded);
        } else {
            logger.info("load finished at " + (new Timestamp((new Date()).getTime())));
        }
    }

    public synchronized void preloadData() {
        // Loads at most once until the next clear(), and only when the data is missing or outdated.
        if (!preloadAttempted) {
            preloadAttempted = true;
            if (!isLoaded || !everLoaded || (updateInterval > 0 && lastCheckWasFarEnoughAgoAndRefUpdateTblSaysRefUpdateIsNeeded())) {
                loadDataImmediately(true);
            }
        }
    }

    @Deprecated
    public synchronized void reloadData() {
        reloadData(connection);
    }

    public synchronized void reloadData(Connection connection) {
        this.connection = connection;
        // Unlike get(), this checks the update table even when updateInterval is 0; the
        // elapsed-time test then always passes, so every call on a loaded cache runs the query.
        if (!isLoaded || !everLoaded || lastCheckWasFarEnoughAgoAndRefUpdateTblSaysRefUpdateIsNeeded()) {
            doTheReload();
        }
    }

    @Deprecated
    public synchronized void forceReload() {
        forceReload(connection);
    }

    public synchronized void forceReload(Connection connection) {
        this.connection = connection;
        // Reloads without consulting the update table.
        doTheReload();
    }

    private void doTheReload() {
        // A first load stamps its own timestamps; later loads clear and reload through reload()
        // and are stamped here.
        if (!everLoaded) {
            loadDataImmediately(true);
        } else { // i.e. data load has been done at least once since construction
            // Captured before reload() runs so changes made during the reload are seen on the next
            // check.
            Timestamp timeAtReload = new Timestamp(new Date().getTime());
            reload(connection, lastTimeCacheLoaded.getTime());
            everLoaded = true;
            isLoaded = true;
            lastTimeCacheLoaded = timeAtReload;
            lastTimeCheckedRefUpdateTbl = new Date().getTime();
            if (logger.isDebugEnabled()) {
                logger.debug("just setting lastTimeCacheLoaded to now (time@reload,actually), after a reload: " + lastTimeCacheLoaded);
                logger.debug("just setting lastTimeCheckedRefUpdateTbl to now(!), after a reload: " + (new Timestamp(lastTimeCheckedRefUpdateTbl)));
            }
        }
    }

    /**
     * Subclasses can override this to refresh differently; the given time is the epoch
     * milliseconds of the previous load and is used here only in the log, while clear() empties
     * the cache so removed rows disappear.
     */
    protected void reload(Connection connection, long lastTimeCacheLoaded) {
        this.connection = connection;
        logger.info("..." + this.getClass().getSimpleName() + " ref data reload (last time loaded was " + lastTimeCacheLoaded);
        clear();
        loadDataImmediately(false);
        logger.debug("..." + this.getClass().getSimpleName() + " ref data reload finished.");
    }

    private boolean lastCheckWasFarEnoughAgoAndRefUpdateTblSaysRefUpdateIsNeeded() {
        // True only when at least updateInterval ms have passed since the last check and a
        // refdata_update_time row for schema.table is later than lastTimeCacheLoaded; with
        // interval 60000, last check 1000 and now 31000, 30000 < 60000 gives false with no query.
        boolean answer = false;

        // Math.abs lets a clock set backwards still trigger a check instead of waiting until it
        // catches up.
        if ((Math.abs((new Date()).getTime() - lastTimeCheckedRefUpdateTbl)) >= updateInterval) {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT update_timestamp FROM " + schema + ".refdata_update_time WHERE table_name LIKE ?");
            logger.debug("about to execute: " + sb.toString() + " with table_name " + schema + "." + table);
            ResultSet rs;
            try {
                PreparedStatement ps = connection.prepareStatement(sb.toString());
                // The qualified table name is the LIKE pattern, bound as a parameter rather than
                // spliced into the SQL.
                ps.setString(1, schema + "." + table);
                rs = ps.executeQuery();
                if (!noCommits) {
                    try {
                        connection.commit();
                    } catch (Exception e) {
                        logger.error("Caught exception trying to do connection.commit()3: <" + e + ">");
                    }
                }
                Date date;
                while (rs.next() && !answer) { // there should only be 1 row -- but just in case, we'll loop, and grab out
                    // at any sign that something pertaining to the table our key columns make up has been updated
                    // (which should only ever be data for 1 table -- the table defined by "config"/"schema"/"table",
                    // passed to us in the constructor).
                    logger.debug("update_timestamp is " + (rs.getTimestamp("update_timestamp")) + " and lastTimeCacheLoaded is " + lastTimeCacheLoaded);
                    if ((rs.getTimestamp("update_timestamp")).after(lastTimeCacheLoaded)) {
                        answer = true;
                    }
                }
                rs.getStatement().close();
                date = new Date();
                lastTimeCheckedRefUpdateTbl = date.getTime(); // i.e. this method was run
                if (logger.isDebugEnabled()) {
                    Timestamp timestamp = new Timestamp(date.getTime());
                    logger.debug("a check was just done...so...just set lastTimeCheckedRefUpdateTbl to " + timestamp + ".");
                }
            } catch (SQLException sqle) {
                Date date = new Date();
                // The check time is recorded even on failure, so a failing query is retried only
                // after another interval.
                lastTimeCheckedRefUpdateTbl = date.getTime(); // i.e. this method was run
                if (logger.isDebugEnabled()) {
                    Timestamp timestamp = new Timestamp(date.getTime());
                    logger.debug("just set lastTimeCheckedRefUpdateTbl to " + timestamp + " before report exception");
                }
                throw new MapperException("SQLException while querying update_timestamp:<" + sb.toString() + ">/" + sqle.getMessage());
            }
        }
        return answer;
    }

    @Override
    final protected synchronized void clear() {
        // Acts only when loaded; resetting preloadAttempted lets preloadData() load again, while
        // everLoaded stays true so the next load goes through reload().
        if (isLoaded) {
            super.clear();
            isLoaded = false;
            preloadAttempted = false;
        }
    }
}
