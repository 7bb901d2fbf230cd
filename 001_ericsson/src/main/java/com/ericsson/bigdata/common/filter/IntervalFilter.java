/*
 * A numeric range filter on one dimension with optional inclusive bounds, where a null min or max
 * leaves that side open. The range-string constructor parses "low:high", e.g. "2.5:10" gives min
 * 2.5 and max 10.0. getFilterToSql and match apply the same bounds, so the SQL and the in-memory
 * test agree. Equality and hashing use dimension, min and max together; compareTo orders by min,
 * then by max, which MultiIntervalFilter uses when sorting its intervals.
 */
package com.ericsson.bigdata.common.filter;

import com.ericsson.bigdata.common.column.ColumnDefinition;
import com.ericsson.bigdata.common.column.Dimension;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class IntervalFilter implements Filter, Serializable,  Comparable<IntervalFilter> {
	private static final long serialVersionUID = -2137872666356972726L;
	private Dimension dimension;
	private Double min = null;
	private Double max = null;

	public IntervalFilter() {
	}

	public IntervalFilter(Dimension dimension) {
		this.dimension = dimension;
	}

	public IntervalFilter(Dimension dimension, String range) {
		this.dimension = dimension;
		// A string without ':' throws ArrayIndexOutOfBoundsException, and a non-numeric part
		// throws NumberFormatException.
		min = Double.parseDouble(range.split(":")[0]);
		max = Double.parseDouble(range.split(":")[1]);
	}

	@Override
	public String toString() {
		return "Filter on " + dimension + " between " + min + " and " + max;
	}

	public Double getMin() {
		return min;
	}

	public Double getMax() {
		return max;
	}

	public void setMin(Double m) {
		min = m;
	}

	public void setMax(Double m) {
		max = m;
	}

	public Dimension getDimension() {
		return dimension;
	}

	/**
	 * Needs at least two column definitions: the first is compared to min and the second to max. A
	 * null bound leaves that side open, as in match.
	 */
	public String getFilterToSql() {
		List<ColumnDefinition> columns = dimension.getColumnDefinition();

		StringBuilder clause = new StringBuilder();
		
		// TODO If 2 columns they must be min then max.
		//Generate WHERE clause for SQL query, based on min and max value in filter
		clause.append(min == null ? "TRUE" : columns.get(0).getName() + " >= " + min);
		clause.append(" AND ");
		// Example: min 1, max null on columns lo and hi gives "lo >= 1.0 AND TRUE".
		clause.append(max == null ? "TRUE" : columns.get(1).getName() + " <= " + max);
		return clause.toString();
	}

	public boolean match(Object value) {
		// Null and any non-Number value never match.
		if (!(value instanceof Number))
			return false;
		
		boolean result = false;
		
		if(this.min != null)
		{
			// Example: min 2, max 5: both 2 and 5 match because both bounds are inclusive, while
			// 5.1 does not.
			result = ((Number) value).doubleValue() >= min;
		}
		else
		{
			result = true;
		}
		
		if(this.max != null)
		{
			result &= ((Number) value).doubleValue() <= max;
		}
		else
		{
			result &= true;
		}
		
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IntervalFilter))
			return false;
		
		IntervalFilter other = (IntervalFilter) o;
		
		// Objects.equals lets two open (null) bounds compare as equal.
		if (!other.getDimension().equals(dimension) || !Objects.equals(other.getMin(), min) || !Objects.equals(other.getMax(), max) ) {
			return false;
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		return Objects.hash(dimension, min, max);
	}

	@Override
	public boolean isMoreRestrictive(Filter filter) {
		if (!(filter instanceof IntervalFilter))
			return false;
		
		IntervalFilter other = (IntervalFilter) filter;

		// True when this interval lies inside the other one on the same dimension, e.g. [3, 4]
		// inside [1, 5].
		if (other.getDimension().equals(dimension) && other.getMin() <= min && max <= other.getMax()) {
			return true;
		}
		return false;	
	}

	@Override
	public int compareTo(IntervalFilter o) {
		// Ties on min are broken by max.
		if(Objects.equals(min, o.getMin())){
			return max.compareTo(o.getMax());
		}
		return min.compareTo(o.getMin());

	}
}
