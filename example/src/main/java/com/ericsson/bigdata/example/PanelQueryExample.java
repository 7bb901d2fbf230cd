/*
 * PanelConfiguration supplies the module name, properties file name and an empty option set that
 * ConfigurationManager needs to locate the properties. main builds that configuration from the
 * command line and reads the apn property. It then builds a PanelDataRequest from a KPI, a nominal
 * filter on apn, a RAT grouping, a time selector and the resolution "900", and prints the SQL
 * fragments the request produces.
 */
package com.ericsson.bigdata.example;

import com.ericsson.bigdata.common.column.Dimension;
import com.ericsson.bigdata.common.column.Kpi;
import com.ericsson.bigdata.common.config.ConfigurationManager;
import com.ericsson.bigdata.common.filter.Filter;
import com.ericsson.bigdata.common.filter.NominalFilter;
import com.ericsson.bigdata.common.request.PanelDataRequest;
import com.ericsson.bigdata.common.request.Statistics;
import com.ericsson.bigdata.common.request.TimeSelector;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.cli.Options;

/**
 * Reads the APN to filter on from the module "panel"'s properties file, found under
 * -DceaRoot=<dir> as <dir>/panel/config/panel.properties, and prints the SQL pieces of a panel
 * request for the sum of the KPI cell.drops on that APN, grouped by RAT.
 */
public class PanelQueryExample {

	/**
	 * Only these three hooks are overridden; property lookup comes from ConfigurationManager.
	 */
	static class PanelConfiguration extends ConfigurationManager {
		PanelConfiguration(String[] args) {
			super(args);
		}

		@Override
		public Options getOptions() {
			// Adds no command-line options of its own.
			return new Options();
		}

		@Override
		public String getModuleName() {
			return "panel";
		}

		@Override
		public String getModulePropertiesFileName() {
			return "panel.properties";
		}
	}

	public static void main(String[] args) throws Exception {
		PanelConfiguration config = new PanelConfiguration(args);
		String apn = config.getProperty("apn");
		// A missing apn property prints as null.
		System.out.println("apn         = " + apn);

		// The KPI's table and column are cell and drops, with SQL type BIGINT, followed by display
		// name, description and unit.
		Kpi drops = new Kpi("cell", "drops", "BIGINT", "Dropped calls", "calls dropped in the cell", "calls");
		Filter onApn = new NominalFilter(new Dimension("apn", Types.VARCHAR), apn);
		// The request is a single filter on apn, grouped by one VARCHAR dimension rat, over
		// seconds 0 to 900 at a 900 s resolution.
		PanelDataRequest request = new PanelDataRequest(drops, Statistics.SUM, Arrays.asList(onApn),
				Collections.singletonList(new Dimension("rat", Types.VARCHAR)), new TimeSelector(0, 900), "900");

		System.out.println("SELECT      " + request.getFiltersToSelectSql() + ", " + request.getKpisToSelectSql(null));
		System.out.println("WHERE       " + request.getFiltersToSql());
		System.out.println("GROUP BY    " + request.getDimensionsToSql(true));
		System.out.println("aggregation " + request.getAggregationSql(null));
	}
}
