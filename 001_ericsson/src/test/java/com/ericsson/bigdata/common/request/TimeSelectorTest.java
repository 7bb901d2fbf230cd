/*
 * Checks TimeSelector arithmetic on epoch-second bounds: containment, overlap, contiguity,
 * merging, splitting, and detection of a daylight-saving change inside the range for a given time
 * zone.
 */
package com.ericsson.bigdata.common.request;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class TimeSelectorTest {
	@Test
	void containOverlapMergeSplitDst() {
		TimeSelector ts = new TimeSelector(10, 20);
		assertTrue(ts.fullyContainsIn(new TimeSelector(0, 20)));
		assertFalse(ts.fullyContainsIn(new TimeSelector(11, 30)));
		assertTrue(ts.partlyContainsIn(new TimeSelector(15, 30)) && ts.partlyContainsIn(new TimeSelector(0, 11)));
		// Ranges that only touch at 10 or at 20 do not count as partly contained, so the overlap
		// test is strict at both ends.
		assertFalse(ts.partlyContainsIn(new TimeSelector(20, 30)) || ts.partlyContainsIn(new TimeSelector(0, 10)));

		// Contiguity needs a shared boundary. 21 leaves a gap after 20, so the merge that follows
		// leaves ts unchanged.
		assertFalse(ts.isContiguous(new TimeSelector(21, 30)));
		ts.mergeContiguousTs(new TimeSelector(21, 30));
		assertEquals(new TimeSelector(10, 20), ts);
		assertTrue(ts.isContiguous(new TimeSelector(20, 30)));
		ts.mergeContiguousTs(new TimeSelector(20, 30));
		// Merging works on either side: 20:30 extends the end and 0:10 extends the start, giving
		// 0:30.
		ts.mergeContiguousTs(new TimeSelector(0, 10));
		assertEquals(new TimeSelector(0, 30), ts);
		assertEquals(new TimeSelector(0, 30).hashCode(), ts.hashCode());

		// Splitting at an inner point gives two ranges that share that point. Splitting at the
		// start returns the range whole.
		assertEquals(List.of(new TimeSelector(0, 12), new TimeSelector(12, 30)), ts.splitAt(12));
		assertEquals(List.of(new TimeSelector(0, 30)), ts.splitAt(0));
		// outside the range the result is the original range
		assertEquals(List.of(new TimeSelector(0, 30)), ts.splitAt(50));
		assertEquals(List.of(new TimeSelector(0, 30)), ts.splitAt(-10));

		TimeZone tz = TimeZone.getTimeZone("Europe/Stockholm");
		long change = Instant.parse("2024-03-31T01:00:00Z").getEpochSecond();
		// The instant is a daylight-saving transition in Europe/Stockholm. A range spanning it
		// sees the change, one ending a second before does not, and UTC never changes.
		assertTrue(new TimeSelector(change - 60, change + 60).isDstChangeHappening(tz));
		assertFalse(new TimeSelector(change - 60, change - 1).isDstChangeHappening(tz));
		assertFalse(new TimeSelector(change - 60, change + 60).isDstChangeHappening(TimeZone.getTimeZone("UTC")));
	}
}
