/*
 * Renders one aggregate column of a SQL select: a statistic such as SUM or COUNT DISTINCT applied
 * to a dimension column, optionally limited by a filter group and by KPIs that must be non-null.
 * toSql and toSqlNew wrap the conditional expression built by toConditionalAggregateQuery in the
 * aggregate function and add an alias. Instances are identified solely by uniqueId, which equals,
 * hashCode and compareTo all dereference, so it must not be null.
 */
package com.ericsson.bigdata.common.request;

import com.ericsson.bigdata.common.column.Dimension;
import com.ericsson.bigdata.common.filter.FilterGroupList;

import java.util.List;

public class ConditionalAggregateDimension {
	private static final long serialVersionUID = 1464575734645757L;

	Integer uniqueId;
	String name;
	Dimension dimension;
	Statistics statistics;

	FilterGroupList conditionalFilter;
	List<KpiWithStatistics> conditionalKpis;

	public ConditionalAggregateDimension(final Integer uniqueId, String name, final Dimension dimension,
			final Statistics statistics, final FilterGroupList conditionalFilter,
			final List<KpiWithStatistics> conditionalKpis) {
		super();
		this.uniqueId = uniqueId;
		this.name = name;
		this.dimension = dimension;
		this.statistics = statistics;
		this.conditionalFilter = conditionalFilter;
		this.conditionalKpis = conditionalKpis;
	}

	public Integer getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(final Integer uniqueId) {
		this.uniqueId = uniqueId;
	}

	public Dimension getDimension() {
		return dimension;
	}

	public void setDimension(final Dimension dimension) {
		this.dimension = dimension;
	}

	public Statistics getStatistics() {
		return statistics;
	}

	public void setStatistics(final Statistics statistics) {
		this.statistics = statistics;
	}

	public FilterGroupList getConditionalFilter() {
		return conditionalFilter;
	}

	public void setConditionalFilter(final FilterGroupList conditionalFilter) {
		this.conditionalFilter = conditionalFilter;
	}

	public List<KpiWithStatistics> getConditionalKpis() {
		return conditionalKpis;
	}

	public void setConditionalKpis(final List<KpiWithStatistics> conditionalKpis) {
		this.conditionalKpis = conditionalKpis;
	}

	/**
	 * Joins each KPI's not-null test with OR, e.g. "a is not null  OR b_sample is not null ", and
	 * an empty list gives an empty string.
	 */
	public String toKpiNotNullSql() {
		final StringBuilder res = new StringBuilder();
		boolean first = true;

		for (final KpiWithStatistics kpiWithStat : conditionalKpis) {
			if (!first) {
				res.append(" OR ");
			}
			first = false;
			res.append(kpiWithStat.toNotNullSQL());
		}
		return res.toString();
	}

	public String toSql() {
		final StringBuilder res = new StringBuilder();
		// A null statistics value throws NullPointerException at this switch.
		switch (statistics) {
		case SUM:
			res.append("SUM(" + toConditionalAggregateQuery() + ")");
			break;
		case AVG:
			res.append("AVG(" + toConditionalAggregateQuery() + ")");
			break;
		case MAX:
			res.append("MAX(" + toConditionalAggregateQuery() + ")");
			break;
		case MIN:
			res.append("MIN(" + toConditionalAggregateQuery() + ")");
			break;
		case COUNT:
			res.append("COUNT(" + toConditionalAggregateQuery() + ")");
			break;
		case COUNT_DISTINCT:
			res.append("COUNT( DISTINCT " + toConditionalAggregateQuery() + " )");
			break;
		default:
			throw new IllegalArgumentException("Unknown aggregate statistics: " + statistics);
		}

		// The alias is optional; without a name the bare aggregate is returned.
		if (null != name) {
			res.append(" as " + name);
		}
		return res.toString();
	}

	/**
	 * Only COUNT_DISTINCT is accepted and any other statistic throws. Unlike toSql, the alias is
	 * appended unconditionally.
	 */
	public String toSqlNew() {
		final StringBuilder res = new StringBuilder();
		switch (statistics) {

		case COUNT_DISTINCT:
			res.append("COUNT( DISTINCT " + toConditionalAggregateQuery() + " )").append(" as " + name);
			break;
		default:
			throw new IllegalArgumentException("Unknown aggregate statistics: " + statistics);
		}
		return res.toString();
	}

	private String toConditionalAggregateQueryNew() {
		final StringBuilder ret = new StringBuilder();

		if (this.conditionalFilter != null && this.conditionalFilter != null) {
			ret.append(conditionalFilter.getFilterToSql());
		}
		return ret.toString();

	}

	private String toConditionalAggregateQuery() {
		final StringBuilder ret = new StringBuilder();
		// With neither a filter nor KPIs, the bare dimension column is aggregated. An empty KPI
		// list counts as none.
		if (this.conditionalFilter == null && (this.conditionalKpis == null || this.conditionalKpis.isEmpty())) {
			ret.append(dimension.getName());
		} else {

			// Records whether a filter was written, so the KPI block knows whether it must be
			// joined with AND.
			boolean predicate = false;
			ret.append("( CASE WHEN ");
			if (this.conditionalFilter != null) {
				predicate = true;

				ret.append(conditionalFilter.getFilterToSql());
			}

			if (this.conditionalKpis != null && !this.conditionalKpis.isEmpty()) {
				if (predicate == true) {
					ret.append(" AND ");
				}

				boolean first = true;

				// Multiple KPIs are bracketed because AND binds tighter than OR. Without the
				// brackets, "F AND a OR b" would accept rows matching b that fail F.
				if (conditionalKpis.size() > 1) {
					ret.append(" ( ");
				}
				for (KpiWithStatistics kpiWithStat : conditionalKpis) {
					if (!first) {
						ret.append(" OR ");
					}
					first = false;
					ret.append(kpiWithStat.toNotNullSQL());
				}
				if (conditionalKpis.size() > 1) {
					ret.append(" ) ");
				}
			}
			// With no ELSE branch, rows failing the condition yield NULL, which SQL aggregates
			// skip. Example: filter F, KPIs x (SUM) and y (AVG), and dimension d give "( CASE WHEN
			// F AND  ( x is not null  OR y_sample is not null  )  THEN d END )".
			ret.append(" THEN " + dimension.getName() + " END )");
		}
		return ret.toString();
	}

	@Override
	public int hashCode() {
		return uniqueId.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof ConditionalAggregateDimension) {
			final ConditionalAggregateDimension other = (ConditionalAggregateDimension) o;
			return uniqueId.equals(other.uniqueId);
		}
		return false;
	}

	public int compareTo(final ConditionalAggregateDimension o) {
		return uniqueId.compareTo(o.uniqueId);
	}

	@Override
	public String toString() {
		// Shows the conditional expression without the aggregate function or alias, followed by
		// the statistic.
		return toConditionalAggregateQuery() + ":: Statistics :: " + statistics;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

}
