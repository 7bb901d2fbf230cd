/*
 * A categorical filter on the first column of one dimension, working in one of three modes chosen
 * by two flags: not-null (any non-null value), bitmap (the integer value shares a bit with a mask
 * parsed from the first selected value), or membership in the selected strings. getFilterToSql and
 * match check the modes in the same order, not-null first, so isNotNullFilter overrides
 * bitMapField. Every constructor that takes arguments sets isNotNullFilter, to false when it has
 * no flag parameter, while the no-arg constructor leaves it true. Equality and hashing treat the
 * values as a set and ignore both flags.
 */
package com.ericsson.bigdata.common.filter;

import com.ericsson.bigdata.common.column.Dimension;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class NominalFilter implements Filter, Serializable {
	private static final long serialVersionUID = -8391556133553279726L;
	private Dimension dimension = null;
	private List<String> values = new ArrayList<String>();
	/**
	 * Defaults to true, so a filter from the no-arg constructor matches every non-null value.
	 */
	boolean isNotNullFilter = true;
	/**
	 * When set, only the first entry of values is used, and it is read as an integer bitmask.
	 */
	boolean bitMapField = false;

	public NominalFilter() {
	}

	public NominalFilter(Dimension dimension) {
		this(dimension, null, false);
	}

	public NominalFilter(Dimension dimension, String selectedValue) {
		this(dimension, Arrays.asList(selectedValue), false);
	}

	public NominalFilter(Dimension dimension, List<String> selectedValues, boolean isNotNull) {
		this.dimension = dimension;
		// A null list leaves values empty; otherwise the entries are copied into this filter's own
		// list, so later changes to the caller's list do not show here.
		if (selectedValues != null)
			this.values.addAll(selectedValues);

		this.isNotNullFilter = isNotNull;
	}

	public NominalFilter(Dimension dimension, List<String> selectedValues, boolean isNotNull, boolean bitMapField) {
		this.dimension = dimension;
		if (selectedValues != null)
			this.values.addAll(selectedValues);

		this.isNotNullFilter = isNotNull;
		this.bitMapField = bitMapField;
	}

	public NominalFilter(Dimension dimension, List<String> selectedValues) {
		this(dimension, selectedValues, false);
	}

	public List<String> getValues() {
		return values;
	}

	@Override
	public String toString() {
		if (isNotNullFilter)
			return "Filter " + dimension + " on all values which are not null";
		else
			return "Filter " + dimension + " on values " + values;
	}

	public Dimension getDimension() {
		return dimension;
	}

	public String getFilterToSql() {
		// TODO Check that the underlying dimensions is one and only
		StringBuilder clause = null;
		if (isNotNullFilter) {
			// Example: column c gives "c is not null ".
			clause = new StringBuilder(dimension.getColumnDefinition().get(0).getName() + " is not null ");

		} else if (bitMapField) {
			// When the system property cea.ut equals TRUE (in any case), the condition uses the
			// function form "BITAND(c , m) > 0"; otherwise it uses the operator form "c & m > 0".
			if (null != System.getProperty("cea.ut") && System.getProperty("cea.ut").equalsIgnoreCase("TRUE")) {
				clause = new StringBuilder(" BITAND(" + dimension.getColumnDefinition().get(0).getName() + " , ");
				// bitMask normalises the value, e.g. " 012 " becomes "12", and throws
				// IllegalArgumentException for anything that is not an integer; an empty values
				// list throws IndexOutOfBoundsException.
				clause.append(bitMask(values.get(0)));
				clause.append(") > 0 ");
			} else {
				clause = new StringBuilder(dimension.getColumnDefinition().get(0).getName() + " & ");
				clause.append(bitMask(values.get(0)));
				clause.append(" > 0 ");
			}
		} else {

			// Example: values [a, O'Neil] give "c in ('a', 'O''Neil')"; an empty list gives "c in
			// ()".
			clause = new StringBuilder(dimension.getColumnDefinition().get(0).getName() + " in (");
			boolean first = true;
			for (Object o : values) {
				if (first)
					first = false;
				else
					clause.append(", ");

				// Double single quotes so the value stays a literal
				clause.append("'" + String.valueOf(o).replace("'", "''") + "'");
			}
			clause.append(")");
		}
		return clause.toString();
	}

	/**
	 * As in getFilterToSql: a not-null filter matches any value, a bitmap filter a Number sharing a
	 * bit with the mask; otherwise an exact, case-sensitive membership test on Strings.
	 */
	public boolean match(Object value) {
		if (isNotNullFilter)
			return value != null;
		if (bitMapField)
			return value instanceof Number && (((Number) value).longValue() & Long.parseLong(bitMask(values.get(0)))) > 0;
		if (!(value instanceof String))
			return false;

		if (values.contains(value))
			return true;

		return false;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NominalFilter))
			return false;

		NominalFilter onf = (NominalFilter) o;

		// Mutual containsAll is set equality, so [a, a, b] equals [b, a].
		if (!onf.getDimension().equals(dimension) || !onf.getValues().containsAll(values) || !values.containsAll(onf.getValues())) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Hashing the values as a HashSet keeps hashCode consistent with the set-based equals.
		return Objects.hash(dimension, new HashSet<String>(values));
	}

	@Override
	public boolean isMoreRestrictive(Filter filter) {
		if (!(filter instanceof NominalFilter))
			return false;

		NominalFilter onf = (NominalFilter) filter;

		// True when this filter's values are a subset of the other's on the same dimension, e.g.
		// [a] against [a, b]; the flags are not consulted.
		if (!onf.getDimension().equals(dimension) || !onf.getValues().containsAll(values)) {
			return false;
		}

		return true;
	}

	public boolean isBitMapField() {
		return bitMapField;
	}

	/**
	 * Trims whitespace, then parses through BigInteger, which accepts an optional sign and an
	 * integer of any size.
	 */
	private static String bitMask(String value) {
		if (value == null)
			throw new IllegalArgumentException("Bitmap filter value must be an integer: null");
		try {
			return new BigInteger(value.trim()).toString();
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Bitmap filter value must be an integer: " + value, e);
		}
	}

	public void setBitMapField(boolean bitMapField) {
		this.bitMapField = bitMapField;
	}

}
