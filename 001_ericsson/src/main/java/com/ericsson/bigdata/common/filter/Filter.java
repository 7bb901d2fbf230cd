/*
 * Contract for one filter: renders a SQL condition, tests a value in memory, and compares
 * restrictiveness with another filter.
 */
package com.ericsson.bigdata.common.filter;

import com.ericsson.bigdata.common.column.Dimension;

public interface Filter {
	public String getFilterToSql();
	public Dimension getDimension();
	public boolean match(Object value);
	public boolean isMoreRestrictive(Filter filter);
}
