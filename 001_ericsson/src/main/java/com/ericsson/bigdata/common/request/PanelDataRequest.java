package com.ericsson.bigdata.common.request;

import com.ericsson.bigdata.common.column.Dimension;
import com.ericsson.bigdata.common.column.Kpi;
import com.ericsson.bigdata.common.filter.Filter;
import com.ericsson.bigdata.common.filter.FilterGroupList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains the information necessary to generate a query for a KPI panel. The class also contains getters which return
 * parts of the query which are constructed from the members of the class.
 * 
 * If there are multiple Kpis, the list of Kpis needs to be parallel to the list of Statistics, i.e. kpis.get(i) is
 * computed using statistics.get(i).
 */
public class PanelDataRequest implements Serializable {

	private static final long serialVersionUID = -6318568189691921710L;

	private List<Kpi> kpis;
	private List<Statistics> statistics;
	private List<ConditionalAggregateDimension> aggregates;
	private List<Filter> filters;
	private List<Filter> incidentFilters;
	FilterGroupList filterGroupList;
	private List<Dimension> dimensions;
	private TimeSelector timeSelector;
	// used when the time selector is normalized
	// it provides the actual limit of navigation
	private TimeSelector boundaryTimeSelector = null;
	private String timeResolution;
	private DataCategory dataCategory;
	private boolean retry = false;
	private boolean normalizeTS = false;

	private boolean requestServiceBit = false;

	private boolean filterByIncidents = false;

	private long serviceBit = 0;

	private List<Kpi> kpisFromAggregates = null;

	private List<String> arimList = null;
	
	private List<KpiWithStatistics> kpisWithStatFromAggregates = null;

	private Set<Dimension> dimensionsAndFilters = null;

	private String enrichedTable;

	private String requestedTableResolution;

	private String requestedTable;

	private boolean useStartTimeAlias;

	/**
	 * Statement for selecting the impacted IDs.
	 */
	private String selectImpactedIdsStmt;

	public PanelDataRequest() {
	}

	/**
	 * sets all members of the class, KPI and statistics parameter is converted into lists internally
	 * 
	 * @param kpi
	 * @param statistics
	 * @param filters
	 * @param dimensions
	 * @param timeSelector
	 * @param timeResolution
	 * @throws Exception
	 */
	public PanelDataRequest(Kpi kpi, Statistics statistics, List<Filter> filters, List<Dimension> dimensions, TimeSelector timeSelector, String timeResolution) throws Exception {
		// Wraps the single KPI and statistic into one-element lists, so the parallel-size check
		// always passes for this form.
		this(Arrays.asList(new Kpi[] { kpi }), Arrays.asList(new Statistics[] { statistics }), filters, dimensions, timeSelector, timeResolution);
	}

	/**
	 * sets all members of the class - with no aggregate dimensions
	 * 
	 * @param kpis
	 * @param statistics
	 * @param filters
	 * @param dimensions
	 * @param timeSelector
	 * @param timeResolution
	 * @throws Exception
	 */
	public PanelDataRequest(List<Kpi> kpis, List<Statistics> statistics, List<Filter> filters, List<Dimension> dimensions, TimeSelector timeSelector, String timeResolution) throws Exception {
		// No AggregateDims
		this(kpis, statistics, null, filters, null, dimensions, timeSelector, timeResolution,null);

	}

	/**
	 * Sets all members of the class.
	 * 
	 * @param kpis
	 * @param statistics
	 * @param aggregates
	 * @param filters
	 * @param filterGroupList
	 * @param dimensions
	 * @param timeSelector
	 * @param timeResolution
	 * @param dataCategory
	 * @throws Exception
	 */
	public PanelDataRequest(List<Kpi> kpis, List<Statistics> statistics, List<ConditionalAggregateDimension> aggregates, List<Filter> filters, FilterGroupList filterGroupList,
			List<Dimension> dimensions, TimeSelector timeSelector, String timeResolution, DataCategory dataCategory) throws Exception {
		// Checked before anything is assigned, so a size mismatch leaves no half-built request.
		// Only the sizes are compared; a null kpis or statistics list fails here with a
		// NullPointerException.
		if (kpis.size() != statistics.size()) {
			throw new Exception("The number of given KPIs and statistics must be the same");
		}
		this.kpis = kpis;
		this.statistics = statistics;
		this.aggregates = aggregates;
		// The filters are copied, so later changes to the caller's list do not reach the request.
		// A null filters list fails here, unlike dimensions, which falls back to an empty list.
		this.filters = new ArrayList<Filter>(filters);
		this.dimensions = dimensions != null ? new ArrayList<Dimension>(dimensions) : new ArrayList<Dimension>();
		this.timeSelector = timeSelector;
		this.timeResolution = timeResolution;
		this.dataCategory = dataCategory;
		this.filterGroupList = filterGroupList;
	}

	/**
	 * sets all members of the class without a timeResolution, no data category
	 * 
	 * @param kpis
	 * @param statistics
	 * @param filters
	 * @param dimensions
	 * @param timeSelector
	 * @throws Exception
	 */
	public PanelDataRequest(List<Kpi> kpis, List<Statistics> statistics, List<Filter> filters, List<Dimension> dimensions, TimeSelector timeSelector) throws Exception {
		this(kpis, statistics, filters, dimensions, timeSelector, null);
	}

	/**
	 * Getter of the union of the dimensions and filters that are in the request
	 * 
	 * @return
	 */
	public Set<Dimension> getDimensionsAndFilters() {
		return dimensionsAndFilters;
	}

	/**
	 * This should contain the union all dimensions and filters that are in the request
	 * 
	 * @param dimensionsAndFilters
	 */
	public void setDimensionsAndFilters(Set<Dimension> dimensionsAndFilters) {
		this.dimensionsAndFilters = dimensionsAndFilters;
	}

	public boolean isFilterByIncidents() {
		return filterByIncidents;
	}

	public void setFilterByIncidents(boolean filterByIncidents) {
		this.filterByIncidents = filterByIncidents;
	}

	public List<String> getArimList() {
		return arimList;
	}

	public void setArimList(List<String> arimList) {
		this.arimList = arimList;
	}

	public List<Filter> getIncidentFilters() {
		return incidentFilters;
	}

	public void setIncidentFilters(List<Filter> incidentFilters) {
		this.incidentFilters = incidentFilters;
	}

	public String getSelectImpactedIdsStmt() {
		return selectImpactedIdsStmt;
	}

	public void setSelectImpactedIdsStmt(String selectImpactedIdsStmt) {
		this.selectImpactedIdsStmt = selectImpactedIdsStmt;
	}

	/**
	 * 
	 * @return SQL statement which can be used in the WHERE part of the query i.e. TRUE[ AND Filters.get(0)][ AND
	 *         Filters.get(1)][ AND filterGroupList]. Returns "TRUE", if there are no filters.
	 */
	public String getFiltersToSql() {
		// Starting from "TRUE" lets every filter be prefixed with " AND " without special-casing
		// the first, and keeps the clause valid when nothing follows. Example: two filters a and b
		// give "TRUE AND a AND b".
		StringBuilder whereClause = new StringBuilder("TRUE");
		if (null != filters && !filters.isEmpty()) {
			for (Filter f : filters) {
				whereClause.append(" AND " + f.getFilterToSql());
			}

		}
		if (null != filterGroupList) {
			whereClause.append(" AND " + filterGroupList.getFilterToSql());
		}
		return whereClause.toString();
	}

	/**
	 * 
	 * @return SQL statement which can be used in the SELECT part of query i.e. Filters.get(0)[, Filters.get(1)].
	 *         Returns "", if the list of filters is empty.
	 */
	public String getFiltersToSelectSql() {
		StringBuilder clause = new StringBuilder();
		if (null != filters && !filters.isEmpty()) {
			for (Filter f : filters) {
				clause.append(f.getDimension().toSql() + ", ");
			}
			// The trailing ", " is trimmed here only when no group list follows. Otherwise the
			// group loop below appends more columns and trims once at the end.
			if (null == filterGroupList) {
				clause.delete(clause.length() - 2, clause.length());
			}

		}
		if (null != filterGroupList) {
			for (Filter f : filterGroupList.getUniqueFilters()) {
				clause.append(f.getDimension().toSql() + ", ");
			}
			// This trim assumes the group list yielded at least one unique filter. An empty set
			// with no plain filters would cut into an empty builder and throw.
			clause.delete(clause.length() - 2, clause.length());
		}
		return clause.toString();
	}

	/**
	 * 
	 * @return SQL statement which can be used in the GROUP BY part of the query i.e. Dimensions.get(0)[,
	 *         Dimensions.get(1)]. Returns "", if the list of dimensions is empty.
	 */
	public String getDimensionsToSql() {
		StringBuilder clause = new StringBuilder();

		if (null != dimensions && !dimensions.isEmpty()) {
			for (Dimension dim : dimensions) {
				clause.append(dim.toSql() + ", ");
			}
			clause.delete(clause.length() - 2, clause.length());
		}
		return clause.toString();
	}

	/**
	 * 
	 * @return SQL statement which can be used in the GROUP BY part of the query i.e. Dimensions.get(0)[,
	 *         Dimensions.get(1)]. Returns "", if the list of dimensions is empty. If createDefaults==true will create
	 *         default values for null dimensions in the form 'Unknown'
	 */
	public String getDimensionsToSql(boolean createDefaults) {
		StringBuilder clause = new StringBuilder();

		if (null != dimensions && !dimensions.isEmpty()) {
			for (Dimension dim : dimensions) {
				if (createDefaults) {
					// Each dimension is wrapped in CAST(coalesce(dim, 'Unknown') as text) and
					// aliased back to its own name, so NULL groups show as 'Unknown' under the
					// same column name.
					clause.append(" CAST( coalesce(").append(dim.toSql()).append(", 'Unknown' ) "
							+ " as text ) as " + dim.toSql()).append(", ");
				} else {
					clause.append(dim.toSql() + ", ");
				}
			}
			clause.delete(clause.length() - 2, clause.length());
		}
		return clause.toString();
	}

	/**
	 * @return SQL <conditional_kpi1> IS NOT NULL OR <conditional_kpi_2 IS NOT NULL
	 */
	public String getAllConditionalAggregationKpisNotNull() {
		// Ors together the not-null test of every conditional aggregate inside one pair of
		// brackets. aggregates must be non-null; an empty list yields " (  ) ".
		StringBuilder res = new StringBuilder(" ( ");
		boolean first = true;
		for ( ConditionalAggregateDimension condAgg : aggregates ) {
			if (!first) {
				res.append( " OR " );
			}
			first = false;
			res.append( condAgg.toKpiNotNullSql() );
		}
		res.append( " ) " );
		return res.toString();
	}

	/**
	 * 
	 * @param kpiIndex
	 *            if the kpiIndex is given, it return the agregation SQL statement for only one KPI.
	 * @return SQL aggregation expressions, e.g. "SUM(x), 1" for a single KPI selected by kpiIndex.
	 */
	public String getAggregationSql( Integer kpiIndex ) {
		String res = "";

		if (null != kpis && !kpis.isEmpty()) {
			if (kpiIndex == null) {
				for (int i = 0; i < kpis.size(); i++) {
					String kpiName = kpis.get(i).getColumnName();
					StringBuilder filterQueryPrefix = new StringBuilder();
					StringBuilder filterQuerySuffix = new StringBuilder();
					// A KPI with its own filters is wrapped as CASE WHEN f1 AND f2 THEN col ELSE
					// NULL END, so only matching rows count toward the aggregate. Example: SUM(
					// CASE WHEN x THEN bytes ELSE NULL END).
					if (null != kpis.get(i).getFilters()) {
						filterQueryPrefix.append(" CASE WHEN ");
						boolean first = true;
						for ( Filter filter : kpis.get( i ).getFilters() ) {
							if (!first) {
								filterQueryPrefix.append(" AND ");
							}
							first = false;
							filterQueryPrefix.append(filter.getFilterToSql());
						}
						filterQueryPrefix.append(" THEN ");
						filterQuerySuffix = new StringBuilder(" ELSE NULL END");
					}
					switch (statistics.get(i)) {
						case SUM :
							res += "SUM(" + filterQueryPrefix + kpiName + filterQuerySuffix + "), ";
							break;
						case AVG :
							// AVG is sent as two sums, col_sum and col_sample, so the average can
							// be computed after aggregation rather than averaging averages.
							res += "SUM(" + filterQueryPrefix + kpiName + "_" + "sum" + filterQuerySuffix + "), ";
							res += "SUM(" + filterQueryPrefix + kpiName + "_" + "sample" + filterQuerySuffix + "), ";
							break;
						case MAX :
							res += "MAX(" + filterQueryPrefix + kpiName + filterQuerySuffix + "), ";
							break;
						case MIN :
							res += "MIN(" + filterQueryPrefix + kpiName + filterQuerySuffix + "), ";
							break;
						case HIST:
							res += "SUM(" + filterQueryPrefix + kpiName + "_" + "bins" + filterQuerySuffix + "), ";
							break;
						default :
							// COUNT and COUNT_DISTINCT are not handled and land here along with
							// any other value.
							throw new IllegalArgumentException("Unknown aggregate statistics: " + statistics);
					}
				}
			} else {
				String kpiName = kpis.get(kpiIndex).getColumnName();
				StringBuilder filterQueryPrefix = new StringBuilder();
				StringBuilder filterQuerySuffix = new StringBuilder();
				if (null != kpis.get(kpiIndex).getFilters()) {
					filterQueryPrefix.append(" CASE WHEN ");
					boolean first = true;
					for ( Filter filter : kpis.get( kpiIndex ).getFilters() ) {
						if (!first) {
							filterQueryPrefix.append(" AND ");
						}
						first = false;
						filterQueryPrefix.append(filter.getFilterToSql());
					}
					filterQueryPrefix.append(" THEN ");
					filterQuerySuffix = new StringBuilder(" ELSE NULL END");
				}
				switch (statistics.get(kpiIndex)) {
					case SUM :
						res += "SUM(" + filterQueryPrefix + kpiName + filterQuerySuffix + "), ";
						// In single-KPI mode every statistic gives two expressions. The constant 1
						// fills the second slot where AVG uses its sample sum, so the column
						// layout is the same whatever the statistic.
						res += "1, ";
						break;
					case AVG :
						res += "SUM(" + filterQueryPrefix + kpiName + "_" + "sum" + filterQuerySuffix + "), ";
						res += "SUM(" + filterQueryPrefix + kpiName + "_" + "sample" + filterQuerySuffix + "), ";
						break;
					case MAX :
						res += "MAX(" + filterQueryPrefix + kpiName + filterQuerySuffix + "), ";
						res += "1, ";
						break;
					case MIN :
						res += "MIN(" + filterQueryPrefix + kpiName + filterQuerySuffix + "), ";
						res += "1, ";
						break;
					case HIST:
						res += "SUM(" + filterQueryPrefix + kpiName + "_" + "bins" + filterQuerySuffix + "), ";
						res += "1, ";
						break;
					default :
						throw new IllegalArgumentException("Unknown aggregate statistics: " + statistics);
				}
			}

			// The trailing ", " is kept when aggregates follow, so their expressions join the same
			// list. They are trimmed once after the aggregate loop.
			if (null == aggregates || aggregates.isEmpty()) {
				// Remove trailing ", "
				res = res.substring(0, res.length() - 2);
			}
		}

		if (null != aggregates && !aggregates.isEmpty()) {
			for (ConditionalAggregateDimension aggDim : aggregates) {
				res += aggDim.toSql() + ", ";
			}
			res = res.substring(0, res.length() - 2);
		}

		return res;
	}

	/**
	 * 
	 * @param kpiIndex
	 *            if the kpiIndex is given, it returns the column list for only one KPI.
	 * @return the KPI columns which can be used in the SELECT part of the query.
	 */
	public String getKpisToSelectSql(Integer kpiIndex) {
		return getKpisToSelectSql(kpiIndex, false);
	}

	/**
	 * 
	 * @param kpiIndex
	 *            if the kpiIndex is given, it returns the column list for only one KPI.
	 * @param selectAggregateKpis
	 *            if true will also output Conditional Kpis from Aggregates
	 * @return the KPI columns which can be used in the SELECT part of the query.
	 */
	public String getKpisToSelectSql(Integer kpiIndex, boolean selectAggregateKpis) {
		String res = "";

		if (null != kpis && !kpis.isEmpty()) {
			if (kpiIndex == null) {
				// Tracks column names already emitted, so a KPI that appears twice with different
				// statistics is selected only once. The column set is decided by the first
				// occurrence's statistic.
				List<String> kpisInQuery = new ArrayList<String>();
				for (int i = 0; i < kpis.size(); i++) {
					String kpiName = kpis.get(i).getColumnName();
					if (!kpisInQuery.contains(kpiName)) {
						switch (statistics.get(i)) {
							case SUM :
							case MAX :
							case MIN :
								res += kpiName + ", ";
								break;
							case AVG :
								res += kpiName + "_" + "sum" + ", ";
								res += kpiName + "_" + "sample" + ", ";
								break;
							case HIST:
								res += kpiName + "_" + "bins" + ", ";
								break;
							default :
								throw new IllegalArgumentException("Unknown aggregate statistics: " + statistics);
						}
					}
					kpisInQuery.add(kpiName);
				}
				res = res.substring(0, res.length() - 2);
				// With selectAggregateKpis the conditional KPIs of the aggregates follow the KPI
				// columns.
				if (selectAggregateKpis && null != getConditionalKpisWithStatsFromAggregates())
					res += ", " + getConditionalKpisToSelectSql();
				return res;
			}

			String kpiName = kpis.get(kpiIndex).getColumnName();
			switch (statistics.get(kpiIndex)) {
				case SUM :
				case MAX :
				case MIN :
					res += kpiName + ", ";
					res += "1, ";
					break;
				case AVG :
					res += kpiName + "_" + "sum" + ", ";
					res += kpiName + "_" + "sample" + ", ";
					break;
				case HIST:
					res += kpiName + "_" + "bins" + ", ";
					res += "1, ";
					break;
				default :
					throw new IllegalArgumentException("Unknown aggregate statistics: " + statistics);
			}
			// Remove trailing ", "
			res = res.substring(0, res.length() - 2);
		}

		// Reached with a null kpiIndex only when kpis is null or empty.
		// getConditionalKpisWithStatsFromAggregates returns null when no aggregate has conditional
		// KPIs, and then there is nothing to add.
		if (selectAggregateKpis && null == kpiIndex && null != aggregates && null != getConditionalKpisWithStatsFromAggregates()) {
			res = getConditionalKpisToSelectSql();
		}

		return res;
	}

	private String getConditionalKpisToSelectSql() {
		String res = "";
		for ( KpiWithStatistics kpiwstat : this.getConditionalKpisWithStatsFromAggregates() ) {
			res += kpiwstat.toSelectSQL()+", ";
		}
		return res.substring(0, res.length() - 2);
	}

	@Override
	public String toString() {
		String res = "Kpis=";

		for (Kpi kpi : kpis) {
			res += kpi + " : ";
			// indexOf finds the first equal KPI, so a repeated KPI is printed with the first
			// occurrence's statistic.
			res += statistics.get(kpis.indexOf(kpi)).name() + ", ";
		}

		return res + "filters=" + filters + "filterGoupList=" + filterGroupList + ", dimensions=" + dimensions + ", timeSelector=" + timeSelector + ", timeResolution=" + timeResolution
				+ ", dataCategory=" + dataCategory + ", aggregateDims="+aggregates + ", requestServiceBit="+requestServiceBit + ", enrichedTable=" + enrichedTable;
	}

	/**
	 * Collects each aggregate's dimension and the dimensions of its conditional filters into a
	 * set, so each dimension appears once. Their order is unspecified.
	 */
	public List<Dimension> getAggregateDimensionsAndFilters() {
		Set<Dimension> ret = new HashSet<>();
		if (null != aggregates) {
			for (ConditionalAggregateDimension aggDim : aggregates) {
				ret.add(aggDim.getDimension());
				if (null != aggDim.getConditionalFilter()) {
					for (Filter filter : aggDim.getConditionalFilter().getUniqueFilters()) {
						ret.add(filter.getDimension());
					}
				}
			}
		}
		return new ArrayList<Dimension>(ret);
	}

	public List<Dimension> getAggregateDimensionColumn() {
		Set<Dimension> ret = new HashSet<>();
		if (null != aggregates) {
			for (ConditionalAggregateDimension aggDim : aggregates) {
				ret.add(aggDim.getDimension());
			}
		}
		return new ArrayList<Dimension>(ret);
	}

	/**
	 * Marks that the lazy computation has run, so an empty result, which leaves the list null, is
	 * not computed again.
	 */
	boolean kpisFromAggregatesSet = false;
	
	/**
	 * Computed once and cached. Later changes to aggregates through setAggregates are not
	 * reflected. Returns null when there are no conditional KPIs, not an empty list.
	 */
	public List<Kpi> getCondtionalKpisFromAggregates() {
		if (null==kpisFromAggregates && !kpisFromAggregatesSet ) {
			kpisFromAggregatesSet = true;
			Set<Kpi> ret = new HashSet<>();
			if (null != aggregates) {
				for (ConditionalAggregateDimension aggDim : aggregates) {
					if (null!=aggDim.getConditionalKpis()) {
						//TODO should include also statistics?
						for (KpiWithStatistics kpiWStat : aggDim.getConditionalKpis()) {
							ret.add(kpiWStat.getKpi());
						}
					}
				}
			}
			if (!ret.isEmpty()) {
				kpisFromAggregates = new ArrayList<Kpi>(ret);
			}
		}
		return kpisFromAggregates;
	}

	
	boolean conditionalKpisFromAggregatesSet = false;
	
	/**
	 * Cached in the same way as the KPI-only list, so it may be null and it ignores later
	 * setAggregates calls. Duplicates are dropped by the set's equality.
	 */
	public List<KpiWithStatistics> getConditionalKpisWithStatsFromAggregates() {
		if ( !conditionalKpisFromAggregatesSet && null == kpisWithStatFromAggregates ) {
			Set<KpiWithStatistics> ret = new HashSet<>();
			if (null != aggregates) {
				for (ConditionalAggregateDimension aggDim : aggregates) {
					if (null!=aggDim.getConditionalKpis()) {
						for (KpiWithStatistics kpiWStat : aggDim.getConditionalKpis()) {
							ret.add(kpiWStat);
						}
					}
				}
			}
			if (!ret.isEmpty()) {
				kpisWithStatFromAggregates = new ArrayList<KpiWithStatistics>(ret);
			}
			conditionalKpisFromAggregatesSet = true;
		}
		return kpisWithStatFromAggregates;
	}
	
	public List<ConditionalAggregateDimension> getAggregates() {
		return aggregates;
	}

	public void setAggregates(List<ConditionalAggregateDimension> aggregates) {
		this.aggregates = aggregates;
	}

	/**
	 * @return the kpi
	 */
	public List<Kpi> getKpis() {
		return kpis;
	}

	/**
	 * @param kpi
	 *            the kpi to set
	 */
	public void setKpi(List<Kpi> kpi) {
		this.kpis = kpi;
	}

	/**
	 * @return the filters
	 */
	public List<Filter> getFilters() {
		return filters;
	}

	public FilterGroupList getFilterGroupList() {
		return filterGroupList;
	}

	public void setFilterGroupList(FilterGroupList filterGroupList) {
		this.filterGroupList = filterGroupList;
	}

	/**
	 * @return the dimensions
	 */
	public List<Dimension> getDimensions() {
		return dimensions;
	}

	/**
	 * @param dimensions
	 *            the dimensions to set
	 */
	public void setDimensions(List<Dimension> dimensions) {
		this.dimensions = dimensions;
	}

	/**
	 * @return the timeSelector
	 */
	public TimeSelector getTimeSelector() {
		return timeSelector;
	}

	/**
	 * @return the time resolution
	 */
	public String getTimeResolution() {
		return timeResolution;
	}

	/**
	 * @return statistics
	 */
	public List<Statistics> getStatistics() {
		return statistics;
	}

	/**
	 * @param statistics
	 *            the statistics to be set
	 */
	public void setStatistics(List<Statistics> statistics) {
		this.statistics = statistics;
	}

	/**
	 * @return the dataCategory
	 */
	public DataCategory getDataCategory() {
		return dataCategory;
	}

	/**
	 * @param dataCategory
	 *            the dataCategory to set
	 */
	public void setDataCategory(DataCategory dataCategory) {
		this.dataCategory = dataCategory;
	}

	public boolean getRetry() {
		return this.retry;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	/**
	 * @return the normalizeTS
	 */
	public boolean getNormalizeTS() {
		return normalizeTS;
	}

	/**
	 * @param normalizeTS
	 *            the normalizeTS to set
	 */
	public void setNormalizeTS(boolean normalizeTS) {
		this.normalizeTS = normalizeTS;
	}

	/**
	 * @return the normal timeSelector or the normalized one if it was set
	 */
	public TimeSelector getBoundaryTimeSelector() {
		// Falls back to the plain time selector when no normalized boundary was set, so callers
		// always get a selector whenever timeSelector itself is set.
		return null != boundaryTimeSelector ? boundaryTimeSelector : this.timeSelector;
	}

	/**
	 * @param normalizedTimeSelector
	 *            the normalized timeSelector
	 */
	public void setBoundaryTimeSelector(TimeSelector normalizedTimeSelector) {
		this.boundaryTimeSelector = normalizedTimeSelector;
	}

	/**
	 * @return the enrichedTable, the table used for enrichment
	 */
	public String getEnrichedTable() {
		return this.enrichedTable;
	}

	/**
	 * @param enrichedTable
	 *            set the enrichedTable, the table used for enrichment
	 */
	public void setEnrichedTable(String enrichedTable) {
		this.enrichedTable = enrichedTable;
	}

	public boolean isRequestServiceBit() {
		return this.requestServiceBit;
	}

	public void setRequestServiceBit(boolean requestServiceBit) {
		this.requestServiceBit = requestServiceBit;
	}

	public long getServiceBit() {
		return serviceBit;
	}

	public void setServiceBit(long serviceBit) {
		this.serviceBit = serviceBit;
	}

	public void setTimeResolution(String timeResolution) {
		this.timeResolution = timeResolution;
	}

	public String getRequestedTableResolution() {
		return requestedTableResolution;
	}

	public void setRequestedTableResolution(String requestedTableResolution) {
		this.requestedTableResolution = requestedTableResolution;
	}

	public String getRequestedTable() {
		return requestedTable;
	}
	
	public void setRequestedTable(String requestedTable) {
		this.requestedTable = requestedTable;
	}

	public boolean isUseStartTimeAlias() {
		return useStartTimeAlias;
	}

	public void setUseStartTimeAlias(boolean useStartTimeAlias) {
		this.useStartTimeAlias = useStartTimeAlias;
	}
}
