/*
 * Tests TimeResolution with fixed lengths in seconds and with calendar units (day, week, month)
 * resolved in a time zone. The checks cover unit start and end, unit length, retention start,
 * offset from GMT, name, and ordering. Most calendar cases fall on 2024-03-31 in Stockholm, when
 * clocks go from UTC+1 to UTC+2 at 01:00 UTC, so that day lasts 23 hours.
 */
package com.ericsson.bigdata.common.timeresolution;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TimeResolutionTest {
	/**
	 * Stockholm is UTC+1 in winter and UTC+2 in summer, so local midnights sit at 23:00 or 22:00
	 * UTC in the expected values.
	 */
	static final TimeZone TZ = TimeZone.getTimeZone("Europe/Stockholm");

	/**
	 * Takes a UTC time without seconds and returns epoch seconds, e.g. "1970-01-01T01:00" gives
	 * 3600.
	 */
	static long t(String utc) {
		return Instant.parse(utc + ":00Z").getEpochSecond();
	}

	@Test
	void fixed() {
		TimeResolution r = new TimeResolution("300");
		assertNull(r.getCalendarResolution());
		// A fixed unit snaps down to a multiple of its length: 1000 gives start 900 and end 1200.
		// The retention start is 1000 - 300 = 700.
		assertEquals(900, r.getStart(1000, TZ));
		assertEquals(1200, r.getEnd(1000, TZ));
		assertEquals(300, r.getResolution(1000, TZ));
		assertEquals(700, r.getRetentionPeriodStart(1000, TZ));
		assertEquals(0, r.getOffsetFromGMTToNormalize(t("2024-07-01T00:00"), TZ));
		// A fixed 300 s unit needs no offset, but an 86400 s unit is normalized by the summer
		// offset of two hours.
		assertEquals(7200, new TimeResolution(86400L).getOffsetFromGMTToNormalize(t("2024-07-01T00:00"), TZ));
		assertEquals("300", r.getName());
		assertThrows(NumberFormatException.class, () -> new TimeResolution("hour"));
	}

	@Test
	void calendarAcrossMonthAndDst() {
		// 10:00 UTC is 12:00 local, after the switch to summer time.
		long dstDay = t("2024-03-31T10:00"); // Sunday, 12:00 summer time
		TimeResolution day = new TimeResolution("DAY"), week = new TimeResolution(CalendarResolution.WEEK),
				month = new TimeResolution("MONTH");
		// Local midnight is 23:00 UTC under UTC+1, while the next midnight is 22:00 UTC under
		// UTC+2, giving the 23-hour length below. The time-less getResolution still reports the
		// nominal 86400.
		assertEquals(t("2024-03-30T23:00"), day.getStart(dstDay, TZ));
		assertEquals(t("2024-03-31T22:00"), day.getEnd(dstDay, TZ));
		assertEquals(23 * 3600, day.getResolution(dstDay, TZ));
		assertEquals(86400, day.getResolution());
		// The week starts at local midnight on Monday 25 March and ends with the same day's end as
		// above.
		assertEquals(t("2024-03-24T23:00"), week.getStart(dstDay, TZ));
		assertEquals(t("2024-03-31T22:00"), week.getEnd(dstDay, TZ));
		// 22:59 UTC on 29 February is 23:59 local, still February, so the month starts on 1
		// February. One minute later it is local midnight on 1 March.
		assertEquals(t("2024-01-31T23:00"), month.getStart(t("2024-02-29T22:59"), TZ));
		assertEquals(t("2024-02-29T23:00"), month.getStart(t("2024-02-29T23:00"), TZ));
		assertEquals(29 * 86400, month.getResolution(t("2024-02-10T00:00"), TZ));
		// February 2024 has 29 full days, while March loses one hour to the switch.
		assertEquals(31 * 86400 - 3600, month.getResolution(dstDay, TZ));

		// Each retention start is the time minus the length of its unit: 23 h back for day, 167 h
		// for week, and 31 days less an hour for month.
		assertEquals(t("2024-03-30T11:00"), day.getRetentionPeriodStart(dstDay, TZ));
		assertEquals(t("2024-03-24T11:00"), week.getRetentionPeriodStart(dstDay, TZ));
		assertEquals(t("2024-02-29T11:00"), month.getRetentionPeriodStart(dstDay, TZ));
		assertEquals(3600, month.getOffsetFromGMTToNormalize(t("2024-03-31T00:59"), TZ));
		assertEquals(7200, month.getOffsetFromGMTToNormalize(t("2024-03-31T01:00"), TZ));
		assertEquals("week", week.getName());

		// a day that begins at 01:00 (DST gap at midnight) ends where the next day begins
		TimeZone santiago = TimeZone.getTimeZone("America/Santiago");
		assertEquals(1788750000L, day.getEnd(t("2026-09-06T15:00"), santiago));
		// The end instant of that day is also the start of the next, so the days leave no gap.
		assertEquals(1788750000L, day.getStart(1788750000L, santiago));
	}

	@Test
	void orderingAcrossKinds() {
		TimeResolution day = new TimeResolution(CalendarResolution.DAY), secs = new TimeResolution(86400L);
		// compareTo ranks by nominal length, so a calendar day ties with 86400 seconds, yet equals
		// tells the two kinds apart.
		assertEquals(0, day.compareTo(secs));
		assertNotEquals(day, secs);
		assertEquals(day, new TimeResolution("DAY"));
		List<TimeResolution> l = new ArrayList<>(List.of(new TimeResolution("MONTH"), new TimeResolution(900L), new TimeResolution("WEEK"), day));
		Collections.sort(l);
		// The sort follows nominal length. Fixed units are named by their seconds and calendar
		// units by their lower-case unit name.
		assertEquals(List.of("900", "day", "week", "month"), l.stream().map(TimeResolution::getName).toList());
	}
}
