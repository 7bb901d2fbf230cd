/*
 * Identifies an access point by a single name string. Equality, ordering and pattern matching are
 * all driven by that name, and a pattern whose name is null acts as a wildcard.
 */
package com.ericsson.bigdata.common.identifier;

import com.ericsson.bigdata.common.util.Matchable;

/**
 * This class is used to uniquely identify an Access Point Name by its name
 */
public class ApnIdentifier extends Identifier implements Comparable<ApnIdentifier>, Matchable {

	private String name;

	public ApnIdentifier() throws IllegalArgumentException {

	}

	public ApnIdentifier(String name) throws IllegalArgumentException {
		this.name = name;
	}

	public ApnIdentifier(ApnIdentifier source) throws IllegalArgumentException {
		if (source != null) {
			name = source.name;
		}
	}

	public String getName() {
		return name;
	}

	public void seName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ApnIdentifier) {
			ApnIdentifier other = (ApnIdentifier) o;
			// A null name on either side makes the two unequal, even when both names are null.
			boolean nameEquals = name != null && other.name != null && name.equals(other.name);
			return nameEquals;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return String.format("(name:%s)", name);
	}

	public static ApnIdentifier createApnIdentifier(String name) {

		return name == null ? null : new ApnIdentifier(name);

	}

	@Override
	public int compareTo(ApnIdentifier o) {
		// Ordering compares the formatted text, so "(name:ab)" sorts before "(name:b)" just as the
		// bare names would.
		return toString().compareTo(o.toString());
	}

	@Override
	public boolean matches(Matchable pattern) {
		// A null pattern matches any identifier, and a pattern of any other type matches none.
		if (pattern == null) {
			return true;
		}
		if (pattern instanceof ApnIdentifier) {
			ApnIdentifier p = (ApnIdentifier) pattern;
			return (p.name == null || p.name.equals(name));
		}
		return false;
	}

}
