/*
 * A conjunction of filters: getFilterListToSql joins each filter's own SQL with AND in list order,
 * and renders TRUE for an empty or null list so the enclosing OR and AND joins never get an empty
 * operand.
 */
package com.ericsson.bigdata.common.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterList 
{
	
	private List<Filter> filterList;
	
	/**
	 * @return the filterList
	 */
	public List<Filter> getFilterList()
	{
		return filterList;
	}

	/**
	 * @param filterList the filterList to set
	 */
	public void setFilterList(List<Filter> filterList)
	{
		this.filterList = filterList;
	}

	public FilterList()
	{
		this.filterList = new ArrayList<Filter>();
	}
	
	public String getFilterListToSql()
	{
		StringBuilder clause = new StringBuilder();

		if (null != filterList && !filterList.isEmpty())
		{
			boolean first = true;
			for (Filter filter : filterList)
			{
				if (first)
				{
					first = false;
				}
				else
				{
					clause.append(" AND ");
				}
				// Example: filters a, b, c give "a AND b AND c"; filters are not wrapped in
				// parentheses here.
				clause.append(filter.getFilterToSql());
			}
		}
		else
		{
			clause.append(" TRUE "); // Be sure the string is not empty
		}

		return clause.toString();
	}
	
	
}
