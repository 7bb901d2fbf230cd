/*
 * A union of numeric intervals on one dimension: the constructor builds one IntervalFilter per
 * "low:high" string and sorts them by min, then max. getFilterToSql ORs the parenthesised
 * condition of each interval inside an outer pair of parentheses, and match returns true when any
 * interval matches. An instance with one interval is equal to, and hashes like, the IntervalFilter
 * it holds, so the two collapse into one entry in the HashSets that getUniqueFilters builds.
 * isMoreRestrictive always answers false.
 */
package com.ericsson.bigdata.common.filter;

import com.ericsson.bigdata.common.column.Dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class MultiIntervalFilter implements Filter, Serializable
{
	private static final long serialVersionUID = -5245935406008040350L;

	private List<IntervalFilter> intervals = new ArrayList<IntervalFilter>();
	
	private Dimension dimension;
	
    public MultiIntervalFilter()
	{
	}
	
	public MultiIntervalFilter(Dimension dimension, List<String> selectedRanges)
	{
		this.dimension = dimension;
		for (String in : selectedRanges)
		{
			// Every interval shares the outer dimension.
			IntervalFilter filter = new IntervalFilter(dimension, in);
			intervals.add(filter);
		}
		// Sorting makes the position-by-position check in equals independent of input order, e.g.
		// ["5:9", "1:2"] and ["1:2", "5:9"] end up equal.
		Collections.sort(intervals);
	}
	
	public List<IntervalFilter> getIntervals()
	{
		return intervals;
	}
	
	@Override
    public String getFilterToSql()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for(IntervalFilter filter : intervals)
		{
			// Example: "1:2" and "5:9" on columns lo and hi give "((lo >= 1.0 AND hi <= 2.0) OR
			// (lo >= 5.0 AND hi <= 9.0))".
			sb.append("("+filter.getFilterToSql()+")");
			sb.append(" OR ");
		}
		// Removes the trailing " OR " (4 characters). With no intervals nothing matches, as in match.
		if (intervals.isEmpty())
			sb.append(" FALSE ");
		else
			sb.delete(sb.length() - 4, sb.length());
		sb.append(")");
		return sb.toString();
	}

	@Override
    public Dimension getDimension()
	{
		return dimension;
	}

	@Override
    public boolean match(Object value)
	{
		boolean result = false;
		for (IntervalFilter intervalFilter : intervals)
		{
			// Every interval is tested, with no early exit; with no intervals the result stays
			// false.
			result |= intervalFilter.match(value);
		}
		return result;
	}

	@Override
    public boolean equals(Object o)
	{
		if(intervals.size() == 1 && o instanceof IntervalFilter)
		{
			return intervals.get(0).equals(o);
		}
		if (!(o instanceof MultiIntervalFilter))
			return false;

		MultiIntervalFilter f = (MultiIntervalFilter) o;

		// Only the outer dimensions and the paired bounds are compared; the dimensions of the
		// inner intervals are not checked separately.
		boolean result = f.getDimension().equals(dimension);
		result &= (intervals.size() == f.getIntervals().size());
		if (result)
		{
				for (int i = 0; i < intervals.size(); i++)
				{
					result &= (Objects.equals(intervals.get(i).getMin(), f.getIntervals().get(i).getMin()) && Objects.equals(intervals.get(i).getMax(), f.getIntervals().get(i).getMax()));
				}
		}
		
		return result;
	}

	// a single interval hashes as the IntervalFilter it equals
	@Override
	public int hashCode()
	{
		return (intervals.size() == 1) ? intervals.get(0).hashCode() : Objects.hash(dimension, intervals);
	}

	@Override
	public boolean isMoreRestrictive(Filter filter)
	{
		// Never reports itself as more restrictive, whatever the argument.
		return false;
	}

}
