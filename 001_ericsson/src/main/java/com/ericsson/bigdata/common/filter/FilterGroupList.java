/*
 * Top of the filter tree: ANDs together the SQL of each FilterGroup, giving a condition shaped
 * like (list OR list) AND (list OR list). The group list starts null and is created on the first
 * addFilterGroupList call; with no groups the condition is TRUE. getUniqueFilters gathers the
 * distinct filters of all groups through equals and hashCode, and toString returns the same SQL as
 * getFilterToSql.
 */
package com.ericsson.bigdata.common.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterGroupList 
{
	private List<FilterGroup> filterGroupList = null;

	/**
	 * @return the filterGroupList
	 */
	public List<FilterGroup> getFilterGroupList()
	{
		return filterGroupList;
	}

	/**
	 * @param filterGroupList
	 *            the filterGroupList to set
	 */
	public void setFilterGroupList(List<FilterGroup> filterGroupList)
	{
		this.filterGroupList = filterGroupList;
	}

	public FilterGroupList()
	{
	}

	public void addFilterGroupList(FilterGroup filterGroup)
	{
		if (null == this.filterGroupList)
		{
			this.filterGroupList = new ArrayList<FilterGroup>();
		}

		this.filterGroupList.add(filterGroup);
	}

	public String getFilterToSql()
	{
		StringBuilder clause = new StringBuilder();

		if (null != filterGroupList && !filterGroupList.isEmpty())
		{
			boolean first = true;
			for (FilterGroup filterGroup : filterGroupList)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					// No extra parentheses are added because multi-list groups already wrap
					// themselves, and a single-list group is a plain AND chain.
					clause.append(" AND ");
				}

				clause.append(filterGroup.getFilterGroupToSql());
			}
		}
		else
		{
			clause.append(" TRUE "); // Be sure the string is not empty
		}

		return clause.toString();
	}

	public List<Filter> getUniqueFilters()
	{
		Set<Filter> uniqueFilters = null;

		if (null != filterGroupList)
		{
			uniqueFilters = new HashSet<Filter>();

			for (FilterGroup filterGroup : filterGroupList)
			{
				uniqueFilters.addAll(filterGroup.getUniqueFilters());
			}
		}

		// Null only when no group was ever added or the list was set to null.
		return null != uniqueFilters ? new ArrayList<Filter>(uniqueFilters) : null;
	}

	@Override
	public String toString()
	{
		return getFilterToSql();
	}

}
