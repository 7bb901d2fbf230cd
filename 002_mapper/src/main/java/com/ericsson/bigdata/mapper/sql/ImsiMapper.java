package com.ericsson.bigdata.mapper.sql;

import com.ericsson.bigdata.common.column.Dimension;
import com.ericsson.bigdata.common.database.connection.DatabaseConfiguration;
import com.ericsson.bigdata.common.identifier.IMSI;
import com.ericsson.bigdata.mapper.MapperException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImsiMapper extends AbstractSqlMapper<IMSI>{
    /**
     * Plain holder of four tracking flags; nothing in this file fills or reads it.
     */
    public class TrackingOptions {
        public boolean allow_network_data;
        public boolean allow_dgd;
        public boolean allow_incidents;
        public boolean allow_profiling;
    }

    private static final Dimension[] myDimensions = new Dimension[]{
        Dimension.IMSI
    };

    public ImsiMapper(DatabaseConfiguration config, Set<String> dataNames) throws SQLException {
        super(config, dataNames);
    }

    public ImsiMapper(DatabaseConfiguration config, Set<String> dataNames, Long updateInterval) throws SQLException {
        super(config, dataNames, updateInterval);
    }

    public ImsiMapper(DatabaseConfiguration config, IMSI id, Set<String> dataNames) throws SQLException{
        super(config, id, dataNames);
    }

    public ImsiMapper(DatabaseConfiguration config, IMSI id, Set<String> dataNames, Long updateInterval) throws SQLException{
        super(config, id, dataNames, updateInterval);
    }

    public ImsiMapper(DatabaseConfiguration config, String where, Set<String> dataNames) throws SQLException{
        super(config, where, dataNames);
    }


    public ImsiMapper(DatabaseConfiguration config, String where, Set<String> dataNames, Long updateInterval) throws SQLException {
        super(config, where, dataNames, updateInterval);
    }


	public ImsiMapper(Connection connection, String schema, String table, Set<String> dataNames) throws SQLException {
		super(connection, schema, table, dataNames);
	}

	
	public ImsiMapper(Connection connection, String schema, String table, IMSI id, Set<String> dataNames) 
			throws SQLException{
        super(connection, schema, table, id, dataNames);
	}

	public ImsiMapper(Connection connection, String schema, String table, String where, Set<String> dataNames) 
			throws SQLException{
        super(connection, schema, table, where, dataNames, null);
	}

	
    /**
     * Load data from the DB by delegating to the superclass loader.
     * @param updateStamps True if you wish timestamps to be updated.
     * @throws MapperException
     */
    @Override
    protected void loadDataImmediately(boolean updateStamps) throws MapperException {
    	super.loadDataImmediately(updateStamps);
    }
    
	/**
	 * Applies queued changes from the "_diff_queue" table: deletions first, then inserts, each
	 * IMSI ending as its latest change, so an IMSI deleted and re-inserted ends up cached and one
	 * inserted and then deleted does not.
	 */
	@Override
	protected void reload(Connection connection, long lastTimeCacheLoaded) {
		this.connection = connection;
		logger.info("...CRM ref data reload");
		
		StringBuilder sb = new StringBuilder();
		StringBuilder sb_del = new StringBuilder();
		StringBuilder sb_ins = new StringBuilder();
		sb.append("SELECT ");
		// Without data names every column is selected; otherwise keys, data names and extra names
		// not already listed are joined, with duplicates skipped only against data names.
		if (dataNames == null) {
			sb.append(" a.*");
		} else {
			for (String key : keyNames) {
				sb.append("a." + key + ",");
			}
			for (String key : dataNames) {
				sb.append("a." + key + ",");
			}
			if (extraNames != null) {
				for (String key : extraNames) {
					if (!dataNames.contains(key)) {
						sb.append("a." + key + ",");
					}
				}
			}
			// Drops the trailing comma left by the loops.
			sb.setLength(sb.length() - 1);
		}		
		// Milliseconds become whole seconds before widening, so 1500 ms gives 1.0, not 1.5.
		double secs1970 = lastTimeCacheLoaded / 1000L;
		sb.append(" FROM " + schema + "." + table  + "_diff_queue a ");
		sb_del.append(sb.toString());
		// Each imsi ends as its latest queued change: a deletion is taken only when no insert for
		// the same imsi has the same or a later diff_date (an insert and a deletion at the same
		// diff_date are an update), an insert only when no deletion for it is later, and inserts
		// are applied oldest first.
		sb_del.append(" WHERE diff_date > "+secs1970
						+" AND oper='D'"
						+" AND NOT EXISTS (SELECT 'x' FROM "+schema+"."+table+"_diff_queue c WHERE c.diff_date >= a.diff_date AND c.oper='I' AND a.imsi = c.imsi)"
						);
		sb_ins.append(sb.toString());
		sb_ins.append(" WHERE diff_date > "+ secs1970
					+" AND oper='I'"
					+" AND NOT EXISTS (SELECT 'x' FROM "+schema+"."+table+"_diff_queue c WHERE c.diff_date > a.diff_date AND c.oper='D' AND a.imsi = c.imsi)"
					+" ORDER BY diff_date");
		// now produce the query
		int count = 0;
		try {
			ResultSet rs;
			logger.info("about to execute: " + sb_del.toString() + " at " + new Timestamp(new Date().getTime()));
			rs = connection.createStatement().executeQuery(sb_del.toString());
			// A failed commit is logged and the reload continues.
			try {connection.commit();} catch (Exception e) {logger.error("Caught exception trying to do connection.commit()4a: <" + e + ">");}
			while (rs.next()) { 
				// A row with a NULL imsi gives a null key for the removal.
				cache.remove(getIdentifierFromDatabaseRow(rs));
			}
			// Closing the statement also closes its result set.
			rs.getStatement().close();
			
		} catch (SQLException sqle) {
			// A failure in the delete pass stops the reload before any inserts are applied.
			throw new MapperException("SQLException while deleting mappings in-memory cache:<" + sb_del.toString() + ">/"
					+ sqle.getMessage());
		}
		try {
			ResultSet rs;
			logger.info("about to execute: " + sb_ins.toString());
			rs = connection.createStatement().executeQuery(sb_ins.toString());
			try {connection.commit();} catch (Exception e) {logger.error("Caught exception trying to do connection.commit()4b: <" + e + ">");}
			while (rs.next()) {
				count++;
				// A later insert for the same imsi replaces an earlier one.
				put(getIdentifierFromDatabaseRow(rs), getMappedDataEntryFromDatabaseRow(rs));
			}
			rs.getStatement().close();
						
		} catch (SQLException sqle) {
			throw new MapperException("SQLException while adding mappings to in-memory cache:<" + sb_ins.toString() + ">/"
					+ sqle.getMessage());
		}
		// The count covers inserted rows only, not deletions.
		logger.info("Successfully finished loading ("+sb_ins.toString()+"): with (" + count + ") rows at " + new Timestamp(new Date().getTime()));
	}
    
	/**
	 * @see com.ericsson.bigdata.mapper.sql.AbstractSqlMapper#getKeyFieldDimensions()
	 */
	@Override
	protected Dimension[] getKeyFieldDimensions() {
		return myDimensions;
	}

	/**
	 * @see com.ericsson.bigdata.mapper.sql.AbstractSqlMapper#getKeyFields(java.lang.Object)
	 */
	@Override
	protected List<KeyField> getKeyFields(IMSI id) {
		ArrayList<KeyField> kf = new ArrayList<KeyField>();
		// IMSI is boxed as a Long because it does not fit in an int.
		kf.add(new KeyField(myDimensions[0], Long.valueOf(id.getImsi())));
		return kf;
	}

	/**
	 * @see com.ericsson.bigdata.mapper.sql.AbstractSqlMapper#getIdentifierFromDatabaseRow(java.sql.ResultSet)
	 */
	@Override
	protected IMSI getIdentifierFromDatabaseRow(ResultSet rs) throws MapperException {
		try {
			long imsi = rs.getLong(myDimensions[0].getName());
			// A SQL NULL imsi yields a null identifier instead of 0.
			return rs.wasNull()?null:new IMSI(imsi);
		} catch (SQLException e) {
			throw new MapperException("IMSI cannot be retrieved: " + e.getMessage());
		}
	}

	@Override
	protected Set<String> getExtraNames() {
		// tracking_option is always read along with the data columns; reload adds it only if it is
		// not among the data names.
		HashSet<String> extraNames = new HashSet<String>();
		extraNames.add("tracking_option");
		return extraNames;
	}
}
