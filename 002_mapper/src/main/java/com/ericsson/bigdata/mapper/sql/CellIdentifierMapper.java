/*
 * Maps cell location ids to cached rows, using the single VARCHAR column location_identifier as
 * the key. Each row is keyed by a CellIdentifier built from an empty first argument and the row's
 * location id, and identifierToHashKey() rebuilds lookup ids into that form, so ids differing in
 * rat or cell name share one entry. Constructors forward to AbstractSqlMapper, some adding a
 * modulo condition on cellidentifier.
 */
package com.ericsson.bigdata.mapper.sql;

import com.ericsson.bigdata.common.column.Dimension;
import com.ericsson.bigdata.common.database.connection.DatabaseConfiguration;
import com.ericsson.bigdata.common.identifier.CellIdentifier;
import com.ericsson.bigdata.mapper.MapperException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CellIdentifierMapper extends AbstractSqlMapper<CellIdentifier> {

	/**
	 * Static, so it is initialized before the superclass constructor calls
	 * getKeyFieldDimensions().
	 */
	private final static Dimension[] myDimensions = {
		new Dimension("location_identifier", Types.VARCHAR),
	};

	public CellIdentifierMapper(DatabaseConfiguration config, Set<String> dataNames) throws SQLException {
		super(config, dataNames);
	}

	public CellIdentifierMapper(DatabaseConfiguration config, Set<String> dataNames, Long updateInterval) throws SQLException {
		super(config, dataNames, updateInterval);
	}

	public CellIdentifierMapper(DatabaseConfiguration config, int modulo, Set<String> dataNames) throws SQLException {
		// The modulo is embedded in literal SQL: modulo 4 gives the condition "cellidentifier % 4
		// = 0".
		super(config, "cellidentifier % " + modulo + " = 0", dataNames);
	}

	public CellIdentifierMapper(DatabaseConfiguration config, int modulo, Set<String> dataNames, Long updateInterval) throws SQLException {
		super(config, "cellidentifier % " + modulo + " = 0", dataNames, updateInterval);
	}

	public CellIdentifierMapper(DatabaseConfiguration config, CellIdentifier id, Set<String> dataNames) throws SQLException {
		super(config, id, dataNames);
	}

	public CellIdentifierMapper(DatabaseConfiguration config, String where, Set<String> dataNames) throws SQLException {
		super(config, where, dataNames);
	}

	public CellIdentifierMapper(DatabaseConfiguration config, String where, Set<String> dataNames, Long updateInterval) throws SQLException {
		super(config, where, dataNames, updateInterval);
	}

	public CellIdentifierMapper(Connection connection, String schema, String table, Set<String> dataNames) throws SQLException {
		super(connection, schema, table, dataNames);
	}

	public CellIdentifierMapper(Connection connection, String schema, String table, int modulo, Set<String> dataNames) throws SQLException {
		super(connection, schema, table, "cellidentifier % " + modulo + " = 0", dataNames, null);
	}

	public CellIdentifierMapper(Connection connection, String schema, String table, CellIdentifier id, Set<String> dataNames) throws SQLException {
		super(connection, schema, table, id, dataNames, null);
	}

	public CellIdentifierMapper(Connection connection, String schema, String table, Set<String> dataNames, Long updateInterval, boolean noCommits) throws SQLException {
		super(connection, schema, table, dataNames, updateInterval, noCommits);
	}

	//@formatter:off
	// NOTE:
	// This methods purpose is to enable different identifier types to be cached under the same key.
	// The classic example is CellIdentifier(locationId).
	// CellIdentifier is unique when RAN technology is appended, so it makes little sense to retain that here.
	// Turning a CellIdentifier into a CellIdentifier(ran="", locationId) means the technology is ignored when caching data rows!
	//@formatter:on
	@Override
	protected CellIdentifier identifierToHashKey(CellIdentifier id) {
		// An id with empty rat and no cell name is returned unchanged; any other id is rebuilt
		// from its location id alone, so a lookup with a non-empty rat reaches the same row.
		if (id == null) {
			return null;
		} else if ("".equals(id.getRat()) && (id.getCellname() == null || id.getCellname().isEmpty())) {
			return id;
		} else {
			return new CellIdentifier("", id.getLocationId());
		}
	}

	@Override
	protected Dimension[] getKeyFieldDimensions() {
		return myDimensions;
	}

	@Override
	protected List<KeyField> getKeyFields(CellIdentifier id) {
		// One field only, so the identifier constructor filters with "location_identifier = ?"
		// bound to the id's location id.
		ArrayList<KeyField> kf = new ArrayList<KeyField>();
		kf.add(new KeyField(myDimensions[0], id.getLocationId()));
		return kf;
	}

	@Override
	protected CellIdentifier getIdentifierFromDatabaseRow(ResultSet rs) throws MapperException {
		try {
			String locationId = rs.getString(myDimensions[0].getName());
			// A NULL location id yields a null identifier, which loadDataImmediately() passes to
			// put() as the key.
			return rs.wasNull() ? null : new CellIdentifier("", locationId);
		} catch (SQLException e) {
			throw new MapperException("Cell ID cannot be retrieved: " + e.getMessage());
		}
	}

	@Override
	protected Set<String> getExtraNames() {
		// Null adds no extra columns to the select list.
		return null;
	}

}
