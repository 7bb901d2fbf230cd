/*
 * Pairs a KPI column with the statistic it is aggregated by, and renders the SQL fragments that
 * select it and test it for null. SUM, MAX and MIN use the KPI column directly. AVG relies on two
 * columns, suffixed _sum and _sample, and any other statistic throws.
 */
package com.ericsson.bigdata.common.request;

import com.ericsson.bigdata.common.column.Kpi;

import java.io.Serializable;

// support conditional aggregates
public class KpiWithStatistics implements Serializable {

	private static final long serialVersionUID = 1475687697896L;

	private Kpi kpi;
	private Statistics statistics;

	public KpiWithStatistics(final Kpi kpi, final Statistics statistics) {
		this.kpi = kpi;
		this.statistics = statistics;
	}

	public Kpi getKpi() {
		return kpi;
	}

	public void setKpi(final Kpi kpi) {
		this.kpi = kpi;
	}

	public Statistics getStatistics() {
		return statistics;
	}

	public void setStatistics(final Statistics statistics) {
		this.statistics = statistics;
	}

	public String toSelectSQL() {
		final StringBuilder res = new StringBuilder();
		final String kpiName = kpi.getColumnName();
		switch (statistics) {
		case SUM:
		case MAX:
		case MIN:
			res.append(kpiName);
			break;
		case AVG:
			// For column "thr" this yields "thr_sum, thr_sample".
			res.append(kpiName + "_" + "sum" + ", ").append(kpiName + "_" + "sample");
			break;
		default:
			throw new IllegalArgumentException("Unknown aggregate statistics: " + statistics);
		}

		return res.toString();
	}

	public String toNotNullSQL() {
		final StringBuilder res = new StringBuilder();
		final String kpiName = kpi.getColumnName();
		switch (statistics) {
		case SUM:
		case MAX:
		case MIN:
			res.append(kpiName);
			break;
		case AVG:
			// AVG tests only the _sample column, e.g. "thr_sample is not null ".
			res.append(kpiName + "_" + "sample");
			break;
		default:
			throw new IllegalArgumentException("Unknown aggregate statistics: " + statistics);
		}
		res.append(" is not null ");

		return res.toString();
	}

	@Override
	public int hashCode() {
		// Both fields must be non-null, since hashCode, equals and compareTo dereference them
		// without checks.
		return kpi.hashCode() ^ statistics.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof KpiWithStatistics) {
			final KpiWithStatistics other = (KpiWithStatistics) o;
			return kpi.equals(other.kpi) && statistics.equals(other.statistics);
		} else {
			return false;
		}
	}

	public int compareTo(final KpiWithStatistics o) {
		// Orders by KPI first, falling back to the statistic only when the KPIs compare equal.
		final int kpiResult = kpi.compareTo(o.kpi);
		return kpiResult == 0 ? statistics.compareTo(o.statistics) : kpiResult;
	}

}
