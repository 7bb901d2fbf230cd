/*
 * Checks that ParseCmdArguments returns a value given under its long option name by both the long
 * name and the one-letter key, and returns nothing when an unknown option is present.
 */
package com.ericsson.bigdata.common.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ParseCmdArgumentsTest {
	@Test
	void valueByLongAndShortNameNullAfterBadCommandLine() {
		ParseCmdArguments p = new ParseCmdArguments(new String[] { "--start-time", "42" });
		assertEquals("42", p.getProperty("start-time"));
		assertEquals("42", p.getProperty('s'));
		// Even the valid -s 1 before --bogus comes back null, so one bad option drops every value.
		assertNull(new ParseCmdArguments(new String[] { "-s", "1", "--bogus" }).getProperty('s'));
	}
}
