/*
 * Maps IMEI TAC identifiers to rows of a SQL table by filling in the key description that
 * AbstractSqlMapper leaves abstract. Constructors pass a database configuration or an open
 * connection to the base, optionally with a row filter, a single identifier or an update interval;
 * the modulo variants build the filter text themselves. The overrides supply the single INTEGER
 * key dimension, turn an ImeiTac into key fields for lookups, and rebuild an ImeiTac from a result
 * row.
 */
package com.ericsson.bigdata.mapper.sql;

import com.ericsson.bigdata.common.column.Dimension;
import com.ericsson.bigdata.common.database.connection.DatabaseConfiguration;
import com.ericsson.bigdata.common.identifier.ImeiTac;
import com.ericsson.bigdata.mapper.MapperException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Get data for IMEI TAC identifiers from an SQL table.
 *
 */
public class ImeiTacMapper extends AbstractSqlMapper<ImeiTac>{

    /**
     * The single key column is "tac", an INTEGER, and key fields and row parsing both read
     * index 0.
     */
    private static final Dimension[] myDimensions = new Dimension[]{
        new Dimension("tac",Types.INTEGER)
    };

    public ImeiTacMapper(DatabaseConfiguration config, Set<String> dataNames) throws SQLException {
        super(config, dataNames);
    }

    public ImeiTacMapper(DatabaseConfiguration config, Set<String> dataNames, Long updateInterval) throws SQLException {
        super(config, dataNames, updateInterval);
    }

    public ImeiTacMapper(DatabaseConfiguration config, int modulo, Set<String> dataNames) throws SQLException {
        // The filter is built as text, so "imeitac % 8 = 0" keeps only rows whose imeitac divides
        // evenly by 8; a modulo of 0 still produces a SQL string.
        super(config, "imeitac % " + modulo + " = 0", dataNames);
    }

    /**
     * Same text filter as the three-argument modulo constructor, with the update interval also
     * forwarded to the base.
     */
    public ImeiTacMapper(DatabaseConfiguration config, int modulo, Set<String> dataNames, Long updateInterval) throws SQLException {
        super(config, "imeitac % " + modulo + " = 0", dataNames, updateInterval);
    }

    public ImeiTacMapper(DatabaseConfiguration config, ImeiTac id, Set<String> dataNames) throws SQLException {
        super(config, id, dataNames);
    }

    public ImeiTacMapper(DatabaseConfiguration config, String where, Set<String> dataNames) throws SQLException {
        super(config, where, dataNames);
    }

    public ImeiTacMapper(DatabaseConfiguration config, String where, Set<String> dataNames, Long updateInterval) throws SQLException {
        super(config, where, dataNames, updateInterval);
    }

    public ImeiTacMapper(Connection connection, String schema, String table, Set<String> dataNames) throws SQLException {
    	super(connection, schema, table, dataNames);
    }
    
	/**
	 * Unlike the configuration-based modulo constructors, this one passes null as the final
	 * argument instead of taking an update interval.
	 */
	public ImeiTacMapper(Connection connection, String schema, String table, int modulo, Set<String> dataNames) throws SQLException {
		super(connection, schema, table, "imeitac % " + modulo + " = 0", dataNames, null);
	}

    public ImeiTacMapper(Connection connection, String schema, String table, ImeiTac id, Set<String> dataNames) throws SQLException {
    	super(connection, schema, table, id, dataNames, null);
    }

    @Override
    protected Dimension[] getKeyFieldDimensions() {
        return myDimensions;
    }

    @Override
    protected List<KeyField> getKeyFields(ImeiTac id) {
        ArrayList<KeyField> kf = new ArrayList<KeyField>();
        // The TAC is boxed as an Integer to match the INTEGER type of the tac dimension, so TAC
        // 35123456 yields one key field, tac = 35123456.
        kf.add(new KeyField(myDimensions[0], Integer.valueOf(id.getTac())));
        return kf;
    }

    @Override
    protected ImeiTac getIdentifierFromDatabaseRow(ResultSet rs) throws MapperException {
        try {
            // getInt returns 0 for SQL NULL, so wasNull is checked right after it to tell a
            // missing tac from a real 0, and a missing tac gives null instead of an ImeiTac.
            int tac = rs.getInt(myDimensions[0].getName());
            return rs.wasNull()?null:new ImeiTac(tac);
        } catch (SQLException e) {
            // Only the message of the SQLException is kept in the MapperException, not the
            // exception itself.
            throw new MapperException("IMEI tac cannot be retrieved: " + e.getMessage());
        }
    }

    
    @Override
	protected Set<String> getExtraNames() {
		// Returns null rather than an empty set, so this mapper supplies no extra column names.
		return null;
	}
}
