/*
 * Pins the SQL fragments that a PanelDataRequest builds from KPIs, statistics, dimensions, filters
 * and conditional aggregates. The helpers make KPIs whose columns are prefixed cell_ and wrap one
 * filter into a one-list, one-group FilterGroupList. The tests cover the where text, the selected
 * and grouped dimension columns, the aggregate expression each statistic yields, and the CASE WHEN
 * wrappers added for filtered KPIs and for ConditionalAggregateDimension.
 */
package com.ericsson.bigdata.common.request;

import static org.junit.jupiter.api.Assertions.*;
import static com.ericsson.bigdata.common.request.Statistics.*;

import com.ericsson.bigdata.common.column.ColumnDefinition;
import com.ericsson.bigdata.common.column.Dimension;
import com.ericsson.bigdata.common.column.Kpi;
import com.ericsson.bigdata.common.filter.Filter;
import com.ericsson.bigdata.common.filter.FilterGroup;
import com.ericsson.bigdata.common.filter.FilterGroupList;
import com.ericsson.bigdata.common.filter.FilterList;
import com.ericsson.bigdata.common.filter.IntervalFilter;
import com.ericsson.bigdata.common.filter.NominalFilter;

import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.Test;

class PanelDataRequestTest {
	static final Dimension APN = new Dimension("apn", Types.VARCHAR);
	static final Dimension RAT = new Dimension("rat", Types.VARCHAR);
	static final Dimension RANGE = new Dimension("range", new ColumnDefinition("lo", Types.DOUBLE), new ColumnDefinition("hi", Types.DOUBLE));
	static final TimeSelector TS = new TimeSelector(0, 900);

	static Kpi kpi(String name) {
		// The columns come out as cell_ followed by the name, for example cell_drops; the last two
		// arguments are null.
		return new Kpi("cell", name, "BIGINT", name, null, null);
	}

	/**
	 * Wraps a single filter in a FilterList, then a FilterGroup, then a FilterGroupList, the
	 * nesting that the group-list constructor argument takes.
	 */
	static FilterGroupList groupOf(Filter f) {
		FilterList l = new FilterList();
		l.getFilterList().add(f);
		FilterGroup g = new FilterGroup();
		g.addFilterList(l);
		FilterGroupList gl = new FilterGroupList();
		gl.addFilterGroupList(g);
		return gl;
	}

	@Test
	void whereSelectGroupBy() throws Exception {
		PanelDataRequest r = new PanelDataRequest(List.of(kpi("drops")), List.of(SUM), null, List.of(new NominalFilter(APN, "a")),
				groupOf(new IntervalFilter(RANGE, "1:2")), List.of(APN, RANGE), TS, "900", DataCategory.KPI);
		// The where text starts with TRUE, then the plain filters, then the group list. A
		// one-filter group renders without parentheses.
		assertEquals("TRUE AND apn in ('a') AND lo >= 1.0 AND hi <= 2.0", r.getFiltersToSql());
		// Each dimension contributes all of its columns, so RANGE adds both lo and hi.
		assertEquals("apn, lo, hi", r.getFiltersToSelectSql());
		assertEquals("apn, lo, hi", r.getDimensionsToSql());
		// With true, each dimension column has null replaced by Unknown, is cast to text and is
		// aliased to its own name.
		assertEquals(" CAST( coalesce(apn, 'Unknown' )  as text ) as apn", new PanelDataRequest(List.of(kpi("drops")), List.of(SUM),
				List.of(), List.of(APN), TS).getDimensionsToSql(true));

		// With nothing given, the where text is just TRUE and both column lists are empty.
		PanelDataRequest none = new PanelDataRequest(List.of(), List.of(), List.of(), null, TS);
		assertEquals("TRUE", none.getFiltersToSql());
		assertEquals("", none.getFiltersToSelectSql());
		assertEquals("", none.getDimensionsToSql(true));

		// KPIs and statistics are paired by position, so the two lists must be the same size. Here
		// two KPIs meet one statistic and the constructor throws.
		Exception e = assertThrows(Exception.class, () -> new PanelDataRequest(List.of(kpi("a"), kpi("b")), List.of(SUM), List.of(), null, TS));
		assertEquals("The number of given KPIs and statistics must be the same", e.getMessage());
	}

	@Test
	void aggregationsAndKpiColumns() throws Exception {
		Kpi drops = kpi("drops");
		List<Kpi> kpis = List.of(drops, kpi("thr"), kpi("hi"), kpi("lo"), kpi("lat"), drops);
		// drops appears twice: first with SUM and last with MAX.
		PanelDataRequest r = new PanelDataRequest(kpis, List.of(SUM, AVG, MAX, MIN, HIST, MAX), List.of(), null, TS);
		// AVG expands into the _sum and _sample columns, HIST reads the _bins column, and the
		// other statistics wrap the plain column. The repeated KPI gets its own MAX term.
		assertEquals("SUM(cell_drops), SUM(cell_thr_sum), SUM(cell_thr_sample), MAX(cell_hi), MIN(cell_lo), SUM(cell_lat_bins), MAX(cell_drops)",
				r.getAggregationSql(null));
		// Given an index, only that KPI's terms are built. A single-term statistic is padded with
		// 1, so each index shown yields two expressions.
		assertEquals("SUM(cell_drops), 1", r.getAggregationSql(0));
		assertEquals("SUM(cell_thr_sum), SUM(cell_thr_sample)", r.getAggregationSql(1));
		assertEquals("MAX(cell_hi), 1", r.getAggregationSql(2));
		assertEquals("MIN(cell_lo), 1", r.getAggregationSql(3));
		assertEquals("SUM(cell_lat_bins), 1", r.getAggregationSql(4));
		// Raw columns are listed once each, so the second drops adds nothing, and no aggregate
		// function appears.
		assertEquals("cell_drops, cell_thr_sum, cell_thr_sample, cell_hi, cell_lo, cell_lat_bins", r.getKpisToSelectSql(null));
		assertEquals("cell_thr_sum, cell_thr_sample", r.getKpisToSelectSql(1));
		// A single column is padded with 1, as in the indexed aggregation, but AVG's two columns
		// are not.
		assertEquals("cell_lat_bins, 1", r.getKpisToSelectSql(4));

		Kpi filtered = kpi("thr");
		// Filters on a KPI become a CASE WHEN condition around each of its columns, ANDed in the
		// order they were added.
		filtered.addFilter(new NominalFilter(APN, "a"));
		filtered.addFilter(new NominalFilter(RAT, "4G"));
		// Counts distinct imsi values under the alias users, with no filter group and no
		// conditional KPIs.
		ConditionalAggregateDimension users = new ConditionalAggregateDimension(1, "users", Dimension.IMSI, COUNT_DISTINCT, null, null);
		r = new PanelDataRequest(List.of(filtered), List.of(AVG), List.of(users), List.of(), null, null, TS, null, null);
		String when = " CASE WHEN apn in ('a') AND rat in ('4G') THEN ";
		assertEquals("SUM(" + when + "cell_thr_sum ELSE NULL END), SUM(" + when + "cell_thr_sample ELSE NULL END), COUNT( DISTINCT imsi ) as users",
				r.getAggregationSql(null));
		// Index 0 gives the same text as null here: the single KPI's terms followed by the
		// conditional aggregate.
		assertEquals("SUM(" + when + "cell_thr_sum ELSE NULL END), SUM(" + when + "cell_thr_sample ELSE NULL END), COUNT( DISTINCT imsi ) as users",
				r.getAggregationSql(0));

		// A KPI paired with COUNT is rejected with IllegalArgumentException by both builders.
		assertThrows(IllegalArgumentException.class, () -> new PanelDataRequest(List.of(drops), List.of(COUNT), List.of(), null, TS).getAggregationSql(null));
		assertThrows(IllegalArgumentException.class, () -> new PanelDataRequest(List.of(drops), List.of(COUNT), List.of(), null, TS).getKpisToSelectSql(null));
	}

	@Test
	void conditionalAggregates() throws Exception {
		// A row counts toward the aggregate when any conditional KPI column is non-null. AVG
		// contributes its _sample column to that test.
		List<KpiWithStatistics> cond = List.of(new KpiWithStatistics(kpi("drops"), SUM), new KpiWithStatistics(kpi("thr"), AVG));
		String q = "( CASE WHEN  ( cell_drops is not null  OR cell_thr_sample is not null  )  THEN imsi END )";
		// The expected text is indexed by statistic ordinal, which fixes the order SUM, AVG, MAX,
		// MIN, HIST, COUNT, COUNT_DISTINCT. HIST has no entry because it throws.
		String[] expected = { "SUM(" + q + ") as n", "AVG(" + q + ") as n", "MAX(" + q + ") as n", "MIN(" + q + ") as n", null,
				"COUNT(" + q + ") as n", "COUNT( DISTINCT " + q + " ) as n" };
		for (Statistics s : Statistics.values()) {
			// The same dimension and condition are used under each statistic, each aggregate
			// aliased n.
			ConditionalAggregateDimension c = new ConditionalAggregateDimension(1, "n", Dimension.IMSI, s, null, cond);
			if (s == HIST)
				assertThrows(IllegalArgumentException.class, c::toSql);
			else
				assertEquals(expected[s.ordinal()], c.toSql());
		}
		// For COUNT_DISTINCT, toSqlNew gives the same text as toSql.
		assertEquals(expected[COUNT_DISTINCT.ordinal()], new ConditionalAggregateDimension(1, "n", Dimension.IMSI, COUNT_DISTINCT, null, cond).toSqlNew());
		// With a filter group, the group's condition is ANDed before the KPI test, and a null
		// alias leaves out the as clause.
		ConditionalAggregateDimension c = new ConditionalAggregateDimension(2, null, Dimension.IMSI, MAX, groupOf(new NominalFilter(APN, "a")), cond.subList(0, 1));
		assertEquals("MAX(( CASE WHEN apn in ('a') AND cell_drops is not null  THEN imsi END ))", c.toSql());

		PanelDataRequest r = new PanelDataRequest(List.of(), List.of(), List.of(c), List.of(), null, null, TS, null, null);
		assertEquals("MAX(( CASE WHEN apn in ('a') AND cell_drops is not null  THEN imsi END ))", r.getAggregationSql(null));
		// With true, the conditional KPIs' columns are selected as well; here they are the only
		// columns.
		assertEquals("cell_drops", r.getKpisToSelectSql(null, true));
		// The same OR of not-null tests used in the CASE WHEN, wrapped in its own parentheses.
		assertEquals(" ( cell_drops is not null  ) ", r.getAllConditionalAggregationKpisNotNull());
		// with KPIs too, the conditional KPIs follow the KPI columns
		r = new PanelDataRequest(List.of(kpi("lat")), List.of(SUM), List.of(c), List.of(), null, null, TS, null, null);
		// KPI columns come first and conditional ones after them. Without true, only the KPI
		// column is selected.
		assertEquals("cell_lat, cell_drops", r.getKpisToSelectSql(null, true));
		assertEquals("cell_lat", r.getKpisToSelectSql(null));
		// aggregates without conditional KPIs add no columns
		r = new PanelDataRequest(List.of(), List.of(), List.of(new ConditionalAggregateDimension(3, "m", Dimension.IMSI, COUNT, null, null)), List.of(), null, null, TS, null, null);
		// With no conditional KPIs, the true flag adds nothing and the list is empty.
		assertEquals("", r.getKpisToSelectSql(null, true));
	}
}
