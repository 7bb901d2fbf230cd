/*
 * Tests MatchableMap.matches and the DtoUtil helpers for hashing, null-aware equality and field
 * printing.
 */
package com.ericsson.bigdata.common.util;

import static org.junit.jupiter.api.Assertions.*;

import com.ericsson.bigdata.common.identifier.ApnIdentifier;

import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilTest {
	@Test
	void matchableMapMatches() {
		MatchableMap<String, String> m = new MatchableMap<>(Map.of("rat", "4G", "apn", "internet"));
		MatchableMap<String, String> p = new MatchableMap<>();
		// A null or empty pattern matches. A pattern key whose value is null matches whether or
		// not the map has that key.
		assertTrue(m.matches(null) && m.matches(p));
		p.put("rat", "4G");
		p.put("cell", null);
		assertTrue(m.matches(p));
		p.put("apn", "ims");
		assertFalse(m.matches(p));
		p.put("apn", null);
		p.put("vendor", "x");
		// A non-null pattern value under a key the map lacks fails the match.
		assertFalse(m.matches(p));
		assertFalse(m.matches(new ApnIdentifier("internet")));
	}

	@Test
	void dtoUtil() {
		// The hash starts at 1 and, for each field, multiplies by 31 and adds the field's hash,
		// with null counting as 0: (31 + 1) * 31 + 2 = 994.
		assertEquals((31 + 1) * 31 + 2, DtoUtil.genHashCode(1, 2));
		assertEquals(31 * 31 + 2, DtoUtil.genHashCode(null, 2));
		assertTrue(DtoUtil.safeEquals(null, null) && DtoUtil.safeEquals("a", "a"));
		assertFalse(DtoUtil.safeEquals(null, "a") || DtoUtil.safeEquals("a", null));
		assertEquals("ApnIdentifier [name = internet]", DtoUtil.fieldsToString(new ApnIdentifier("internet")));
		// The output is the simple class name with "name = value" pairs, and null is printed as
		// null.
		assertEquals("Dto [a = 1, b = null]", DtoUtil.fieldsToString(new Dto(1, null)));
	}

	record Dto(int a, String b) {
	}
}
