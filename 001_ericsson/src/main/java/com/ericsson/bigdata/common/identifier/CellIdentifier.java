/*
 * Identifies a cell by its radio access technology (RAT) together with a location id and/or a cell
 * name. Two cells are equal when their RAT matches and either the cell name or the location id
 * matches, so ("LTE","1","A") equals ("LTE","2","A"). Ordering uses the formatted text, and
 * pattern matching treats each null field of the pattern as a wildcard.
 */
package com.ericsson.bigdata.common.identifier;

import com.ericsson.bigdata.common.util.Matchable;

import java.util.Objects;

/**
 * This class is used to uniquely identify a cell either by name or by its id
 */
public class CellIdentifier extends Identifier implements Comparable<CellIdentifier>, Matchable {
	private String rat;

	private String locationId;

	private String cellName;

	public CellIdentifier(String rat, String locationId) throws IllegalArgumentException {
		if (rat == null) {
			throw new IllegalArgumentException("The RAT field needs to specified for cells locationId, cannot be null");
		}
		this.rat = rat;
		this.locationId = locationId;
	}

	public CellIdentifier(String rat, String locationId, String cellName) throws IllegalArgumentException {
		if (rat == null) {
			throw new IllegalArgumentException(
					"The RAT field needs to specified for cells cellName, cannot be null");
		}
		this.rat = rat;
		this.locationId = locationId;
		this.cellName = cellName;
	}

	/**
	 * A null source leaves every field null, including rat, which the other constructors never
	 * allow.
	 */
	public CellIdentifier(CellIdentifier source) throws IllegalArgumentException {
		if (source != null) {
			rat = source.rat;
			locationId = source.locationId;
			cellName = source.cellName;
		}
	}

	public String getRat() {
		return rat;
	}

	public String getCellname() {
		return cellName;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setCellname(String cellName) {
		this.cellName = cellName;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof CellIdentifier) {
			CellIdentifier other = (CellIdentifier) o;
			// Each comparison needs both sides non-null, so two null cell names never count as a
			// match.
			boolean cellNameEquals = cellName != null && other.cellName != null && cellName.equals(other.cellName);
			boolean locationIdEquals = locationId != null && other.locationId != null
					&& locationId.equals(other.locationId);
			boolean ratEquals = rat != null && other.rat != null && rat.equals(other.rat);
			return ratEquals && (cellNameEquals || locationIdEquals);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Only the RAT is shared by every pair of equal cells, so only it is hashed. The copy
		// constructor can leave rat null.
		return Objects.hashCode(rat);
	}

	@Override
	public String toString() {
		return String.format("(rat:%s, locationId:%s, cellName:%s)", rat, locationId, cellName);
	}

	public static CellIdentifier createCellIdentifier(String rat, String locationId) {
		// Returns null for a missing RAT instead of letting the constructor throw.
		return rat == null ? null : new CellIdentifier(rat, locationId);
	}

	@Override
	public int compareTo(CellIdentifier o) {
		// Compares the formatted text, so rat is compared first, e.g. "(rat:GSM, ..." sorts before
		// "(rat:LTE, ...".
		return toString().compareTo(o.toString());

	}

	@Override
	public boolean matches(Matchable pattern) {
		if (pattern == null) {
			return true;
		}
		if (pattern instanceof CellIdentifier) {
			CellIdentifier p = (CellIdentifier) pattern;
			// Every non-null pattern field must equal the matching field here, so a pattern with
			// only rat "LTE" matches all LTE cells.
			return (p.rat==null || p.rat.equals(rat)) && (p.cellName==null || p.cellName.equals(cellName)) && (p.locationId==null || p.locationId.equals(locationId));
		} else {
			return false;
		}
	}
}
