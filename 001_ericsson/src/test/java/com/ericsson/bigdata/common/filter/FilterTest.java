/*
 * Pins the SQL text and in-memory matching of the filter classes. NominalFilter yields an in-list,
 * a not-null test or a bit test. IntervalFilter and MultiIntervalFilter turn min:max strings into
 * bounds on a two-column dimension. FilterList joins filters with AND, FilterGroup joins lists
 * with OR and FilterGroupList joins groups with AND, and each renders TRUE when empty. Equality
 * between separately built filters decides isMoreRestrictive and getUniqueFilters.
 */
package com.ericsson.bigdata.common.filter;

import static org.junit.jupiter.api.Assertions.*;

import com.ericsson.bigdata.common.column.ColumnDefinition;
import com.ericsson.bigdata.common.column.Dimension;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FilterTest {
	static final Dimension APN = new Dimension("apn", Types.VARCHAR);
	/**
	 * RANGE has two columns: as the expected SQL shows, the lower bound is tested on lo and the
	 * upper bound on hi.
	 */
	static final Dimension RANGE = new Dimension("range", new ColumnDefinition("lo", Types.DOUBLE), new ColumnDefinition("hi", Types.DOUBLE));

	@Test
	void nominalForms() {
		NominalFilter in = new NominalFilter(APN, Arrays.asList("a", "o'k"));
		// Single quotes inside values are doubled, so o'k becomes 'o''k' in the in-list.
		assertEquals("apn in ('a', 'o''k')", in.getFilterToSql());
		assertEquals("apn is not null ", new NominalFilter(APN, null, true).getFilterToSql());
		// The fourth argument selects bit-mask mode. The value is trimmed, so " 12 " becomes 12,
		// and a row matches when its flags share a bit with that mask.
		NominalFilter bits = new NominalFilter(new Dimension("flags", Types.BIGINT), List.of(" 12 "), false, true);
		assertEquals("flags & 12 > 0 ", bits.getFilterToSql());
		// With cea.ut set to true, the bit test uses the BITAND function form. The finally block
		// clears the property so that later checks see the default form again.
		System.setProperty("cea.ut", "true");
		try {
			assertEquals(" BITAND(flags , 12) > 0 ", bits.getFilterToSql());
		} finally {
			System.clearProperty("cea.ut");
		}
		NominalFilter bad = new NominalFilter(bits.getDimension(), List.of("1 OR 1=1"), false, true);
		// A mask that is not a plain number is rejected when the SQL is built, not when the filter
		// is constructed.
		assertThrows(IllegalArgumentException.class, bad::getFilterToSql);

		// match and isMoreRestrictive, with a dimension built separately for the same column
		assertTrue(in.match("o'k"));
		assertFalse(in.match("b"));
		assertFalse(in.match(1));
		// The null-value filter built with true matches any value. The bit filter matches 4
		// because 4 & 12 is 4.
		assertTrue(new NominalFilter(APN, null, true).match(7) && bits.match(4L));
		// 3 & 12 is 0, so no bit is shared and the value fails.
		assertFalse(bits.match(3));
		NominalFilter a = new NominalFilter(new Dimension("apn", Types.VARCHAR), "a");
		// a allows only "a", a subset of in's values, so it is more restrictive. The reverse does
		// not hold.
		assertTrue(a.isMoreRestrictive(in));
		assertFalse(in.isMoreRestrictive(a));
		// The flags dimension differs from apn, so the answer is false even though the values
		// include a.
		assertFalse(a.isMoreRestrictive(new NominalFilter(bits.getDimension(), List.of("a", "b"))));
	}

	@Test
	void intervals() {
		IntervalFilter i = new IntervalFilter(RANGE, "10:20");
		// "10:20" is split at the colon into min 10 and max 20, which are printed as doubles.
		assertEquals("lo >= 10.0 AND hi <= 20.0", i.getFilterToSql());
		// Both bounds are inclusive, and int, long and double values all match.
		assertTrue(i.match(15) && i.match(10L) && i.match(20.0));
		// 25 and 9.9 fall outside the range. A String never matches, even one holding an in-range
		// number.
		assertFalse(i.match(25) || i.match(9.9) || i.match("15"));
		// 12:15 lies inside 10:20, so it is more restrictive; the wider range is not.
		assertTrue(new IntervalFilter(RANGE, "12:15").isMoreRestrictive(i));
		assertFalse(i.isMoreRestrictive(new IntervalFilter(RANGE, "12:15")));
		// With no range given there are no bounds, so any number matches, here -1.
		assertTrue(new IntervalFilter(RANGE).match(-1));
		IntervalFilter from5 = new IntervalFilter(RANGE);
		from5.setMin(5.0);
		// Only the minimum is set, so the missing upper bound renders as TRUE in place of the hi
		// comparison.
		assertEquals("lo >= 5.0 AND TRUE", from5.getFilterToSql());
		// An empty multi-interval filter has no alternatives and renders FALSE, which excludes
		// every row.
		assertEquals("( FALSE )", new MultiIntervalFilter().getFilterToSql());

		MultiIntervalFilter m = new MultiIntervalFilter(RANGE, List.of("30:40", "10:20"));
		// Intervals are sorted by lower bound before being ORed, so 30:40, given first, still
		// comes second.
		assertEquals("((lo >= 10.0 AND hi <= 20.0) OR (lo >= 30.0 AND hi <= 40.0))", m.getFilterToSql());
		// 35 lies in 30:40 and 10 is the inclusive lower end of 10:20. 25 falls in the gap between
		// them.
		assertTrue(m.match(35) && m.match(10));
		assertFalse(m.match(25));
		// Because of that sorting, input order changes neither equals nor hashCode.
		assertEquals(m, new MultiIntervalFilter(RANGE, List.of("10:20", "30:40")));
		assertEquals(m.hashCode(), new MultiIntervalFilter(RANGE, List.of("10:20", "30:40")).hashCode());
	}

	@Test
	void nesting() {
		Filter a = new NominalFilter(APN, "a"), b = new NominalFilter(APN, "b"), c = new IntervalFilter(RANGE, "1:2");
		FilterList ab = new FilterList(), lc = new FilterList();
		// An empty FilterList renders TRUE with spaces around it.
		assertEquals(" TRUE ", ab.getFilterListToSql());
		ab.getFilterList().addAll(List.of(a, b));
		lc.getFilterList().add(c);
		assertEquals("apn in ('a') AND apn in ('b')", ab.getFilterListToSql());

		FilterGroup g = new FilterGroup();
		assertEquals(" TRUE ", g.getFilterGroupToSql());
		g.addFilterList(lc);
		// A group with one list renders that list alone, with no OR and no parentheses.
		assertEquals("lo >= 1.0 AND hi <= 2.0", g.getFilterGroupToSql());
		g.addFilterList(ab);
		// With two lists the whole group gets one outer pair of parentheses. The one-filter list
		// stays bare, while the two-filter list gets its own parentheses.
		String or = " ( lo >= 1.0 AND hi <= 2.0 OR  ( apn in ('a') AND apn in ('b') )  ) ";
		assertEquals(or, g.getFilterGroupToSql());

		FilterGroupList gl = new FilterGroupList();
		assertEquals(" TRUE ", gl.getFilterToSql());
		FilterGroup g2 = new FilterGroup();
		g2.addFilterList(lc);
		gl.addFilterGroupList(g);
		gl.addFilterGroupList(g2);
		// Groups are joined with AND in the order they were added, and g2's single list again
		// renders bare.
		assertEquals(or + " AND lo >= 1.0 AND hi <= 2.0", gl.getFilterToSql());
		// Across both groups the distinct filters are a, b and c. c sits in both groups but counts
		// once.
		assertEquals(3, gl.getUniqueFilters().size());
		// equal filters built separately count once
		FilterList again = new FilterList();
		// A NominalFilter listing a twice equals the single-a filter, and the new interval equals
		// c.
		again.getFilterList().addAll(List.of(new NominalFilter(APN, List.of("a", "a")), new IntervalFilter(RANGE, "1:2")));
		g2.addFilterList(again);
		// g2 now holds c plus the new list, which gives two distinct filters.
		assertEquals(2, g2.getUniqueFilters().size());
		// The total stays at three because both new filters matched existing entries.
		assertEquals(3, gl.getUniqueFilters().size());
	}
}
