/*
 * Holds several FilterList conjunctions and joins their SQL with OR, so a group holds when any one
 * of its lists holds. Each list's SQL comes from getFilterListToSql; parentheses wrap the whole
 * group, and each list with more than one filter, only when the group has more than one list. An
 * empty or null group renders as TRUE. getUniqueFilters flattens the filters of every list into a
 * HashSet, so a filter repeated across lists (by equals and hashCode) comes back once, in no fixed
 * order.
 */
package com.ericsson.bigdata.common.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterGroup 
{
	private List<FilterList> filterLists;

	/**
	 * @return the filterLists
	 */
	public List<FilterList> getFilterList()
	{
		return filterLists;
	}

	/**
	 * @param filterList
	 *            the filterList to set
	 */
	public void setFilterList(List<FilterList> filterList)
	{
		this.filterLists = filterList;
	}

	public FilterGroup()
	{
		this.filterLists = new ArrayList<FilterList>();
	}

	public void addFilterList(FilterList filterList)
	{
		// Covers the case where setFilterList(null) was called after construction.
		if (null == this.filterLists)
		{
			this.filterLists = new ArrayList<FilterList>();
		}

		this.filterLists.add(filterList);
	}

	public String getFilterGroupToSql()
	{
		StringBuilder clause = new StringBuilder();

		if (null != filterLists && !filterLists.isEmpty())
		{
			// Parenthesis to have or condition done first
			if(filterLists.size() > 1) {
				clause.append(" ( ");
			}
			
			boolean first = true;
			for (FilterList filterList : filterLists)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					clause.append(" OR ");
				}
				// Example: lists [a AND b] and [c] give " (  ( a AND b )  OR c ) ", while a lone
				// list [a AND b] gives just "a AND b".
				if(filterLists.size() > 1 && filterList.getFilterList().size() > 1)
				{
					clause.append(" ( ");
				}
				clause.append(filterList.getFilterListToSql());
				if(filterLists.size() > 1 && filterList.getFilterList().size() > 1)
				{
					clause.append(" ) ");
				}
				
			}
			
			// Close parenthesis
			if(filterLists.size() > 1) {
				clause.append(" ) ");
			}
		}
		else
		{
			clause.append(" TRUE "); 
		}

		return clause.toString();
	}

	public List<Filter> getUniqueFilters()
	{
		Set<Filter> uniqueFilters = null;

		if (null != filterLists)
		{
			uniqueFilters = new HashSet<Filter>();

			for (FilterList filterList : filterLists)
			{
				uniqueFilters.addAll(filterList.getFilterList());
			}
		}

		// Null only when the list field itself is null; a group with no lists gives an empty list.
		return null != uniqueFilters ? new ArrayList<Filter>(uniqueFilters) : null;
	}

}
