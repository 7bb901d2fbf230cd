/*
 * Checks Kpi: column names built from source and name, the static switch that drops the source,
 * and the copy constructor. It also checks that equality covers the filters while hashCode does
 * not, and that sorting goes by source, then name.
 */
package com.ericsson.bigdata.common.column;

import static org.junit.jupiter.api.Assertions.*;

import com.ericsson.bigdata.common.filter.NominalFilter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class KpiTest {
	@Test
	void columnNamesEqualityOrderAndCopy() {
		Kpi drops = new Kpi("cell", "drops", "bigint", "Drops", "dropped calls", "n");
		assertEquals("cell_drops", drops.getColumnName());
		// The switch is static, so it is reset in finally to keep the source_name form for later
		// tests.
		Kpi.setUse_kpi_sourceAndname(false);
		try {
			assertEquals("drops", drops.getColumnName());
			// With the source dropped, apn/drops and cell/drops compare as equal.
			assertEquals(0, drops.compareTo(new Kpi("apn", "drops", "BIGINT", null, null, null)));
		} finally {
			Kpi.setUse_kpi_sourceAndname(true);
		}
		assertThrows(IllegalArgumentException.class, () -> new Kpi(null, "x", "BIGINT", null, null, null));

		Kpi copy = new Kpi(drops);
		assertEquals(drops, copy);
		assertEquals(Types.BIGINT, copy.getSqlType());
		assertEquals("n", copy.getUnit());

		NominalFilter f = new NominalFilter(new Dimension("apn", Types.VARCHAR), "a");
		copy.addFilter(f);
		// equals compares the filter lists both ways, but hashCode does not, so one extra filter
		// changes equality and leaves the hash alone.
		assertNotEquals(drops, copy);
		assertNotEquals(copy, drops);
		assertEquals(drops.hashCode(), copy.hashCode());
		drops.addFilter(new NominalFilter(new Dimension("apn", Types.VARCHAR), "a"));
		assertEquals(drops, copy);
		drops.addFilter(new NominalFilter(new Dimension("apn", Types.VARCHAR), "b"));
		assertNotEquals(drops, copy);
		// Equal filters do not make up for a different source, apn against cell.
		assertNotEquals(drops, new Kpi("apn", "drops", "BIGINT", null, null, null, drops.getFilters()));

		List<Kpi> kpis = new ArrayList<>(List.of(new Kpi("cell", "b", "INTEGER", null, null, null),
				new Kpi("apn", "z", "INTEGER", null, null, null), new Kpi("cell", "a", "INTEGER", null, null, null)));
		Collections.sort(kpis);
		// Sorting goes by source first, then name; toString prints source.name.
		assertEquals("[apn.z, cell.a, cell.b]", kpis.toString());
	}
}
