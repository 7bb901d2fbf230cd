/*
 * Holds a time range as a start and end value, or a predefined period instead, with containment,
 * adjacency, merge, ordering and split operations on the start/end form. The DST check multiplies
 * both values by 1000 before calling TimeZone.getOffset, which takes milliseconds, so the bounds
 * are treated as epoch seconds. Equality and hashing use the predefined period when present and
 * the bounds otherwise.
 */
package com.ericsson.bigdata.common.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

public class TimeSelector implements Serializable, Comparable<TimeSelector> {
	private static final long serialVersionUID = 964207349536827455L;
	/**
	 * Epoch seconds; nothing checks that start is not after end.
	 */
	private long startDate;
    private long endDate;
    /**
     * When non-null it takes over toString, equals and hashCode, and makes compareTo throw.
     */
    private PredefinedTimePeriod predefinedTimePeriod;

    public TimeSelector() { }

    public TimeSelector(final long start, final long end) {
        this(start, end, null);
    }

    public TimeSelector(final PredefinedTimePeriod predefinedTimePeriod) {
        this(0, 0, predefinedTimePeriod);
    }

    private TimeSelector(final long startDate, final long endDate, final PredefinedTimePeriod predefinedTimePeriod) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.predefinedTimePeriod = predefinedTimePeriod;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(final long startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(final long endDate) {
        this.endDate = endDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public long getDuration() {
        return endDate - startDate;
    }

    public PredefinedTimePeriod getPredefinedTimePeriod() {
        return predefinedTimePeriod;
    }

    /**
     * True when this range lies inside ts with inclusive bounds, so [10,20] counts as inside
     * [10,30] and inside [10,20] itself.
     */
    public boolean fullyContainsIn(final TimeSelector ts) {
        if (ts.getStartDate() <= this.getStartDate() && ts.getEndDate() >= this.getEndDate()) return true;
        return false;
    }

    /**
     * Strict overlap test: ranges that only touch, such as [0,10] and [10,20], do not count
     * because 10 < 10 fails.
     */
    public boolean partlyContainsIn(final TimeSelector ts) {
        if (ts.getStartDate() < this.getEndDate() && ts.getEndDate() > this.getStartDate()) return true;
        return false;
    }

    public boolean isContiguous(final TimeSelector ts) {
        if (ts.getStartDate() == this.getEndDate() || ts.getEndDate() == this.getStartDate()) return true;
        return false;
    }

    /**
     * Extends this range over a contiguous ts, e.g. [0,10] with [10,20] becomes [0,20]; if neither
     * end matches nothing changes, and ts is never modified.
     */
    public void mergeContiguousTs(final TimeSelector ts) {
        if (ts.getStartDate() == this.getEndDate())
            endDate = ts.getEndDate();
        else if (this.getStartDate() == ts.getEndDate())
            startDate = ts.getStartDate();
    }

    @Override
    public String toString() {
        return predefinedTimePeriod != null ? predefinedTimePeriod.getName() : startDate + " - " + endDate;
    }

    @Override
    public boolean equals(final Object o) {
        // A range with a predefined period never equals one without, even when both sets of bounds
        // are 0.
        if (o instanceof TimeSelector) {
            final TimeSelector ots = (TimeSelector) o;
            if (getPredefinedTimePeriod() != null && ots.getPredefinedTimePeriod() != null && getPredefinedTimePeriod().equals(ots.getPredefinedTimePeriod())) return true;
            else if (getPredefinedTimePeriod() == null && ots.getPredefinedTimePeriod() == null && getStartDate() == ots.getStartDate() && getEndDate() == ots.getEndDate())
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return predefinedTimePeriod != null ? predefinedTimePeriod.hashCode() : Objects.hash(startDate, endDate);
    }

    /**
     * Orders by start, then end; throws if either side has a predefined period, so sorting a mixed
     * list fails.
     */
    @Override
    public int compareTo(final TimeSelector o) {
        if (getPredefinedTimePeriod() == null && o.getPredefinedTimePeriod() == null) {
            if (getStartDate() == o.getStartDate()) {
                if (getEndDate() < o.getEndDate()) return -1;
                else if (getEndDate() == o.getEndDate()) return 0;
                else return 1;
            } else {
                if (getStartDate() < o.getStartDate()) return -1;
                else return 1;
            }
        } else {
            throw new RuntimeException("PredefinedTimePeriod object's comparison is not yet supported.");
        }
    }

    public boolean isDstChangeHappening(final TimeZone tz) {
        if (tz.getOffset(getStartDate() * 1000) != tz.getOffset(getEndDate() * 1000)) return true;
        return false;
    }

    public List<TimeSelector> splitAt(final long ts) {
        // Clamps the split point into [start, end]: for [100,200], ts=150 gives [100,150] and
        // [150,200], while ts=50 clamps to 100.
        final long at = Math.max(getStartDate(), Math.min(ts, getEndDate()));
        final TimeSelector n1 = new TimeSelector(getStartDate(), at);
        final TimeSelector n2 = new TimeSelector(at, getEndDate());
        final List<TimeSelector> newList = new ArrayList<TimeSelector>();
        // Zero-length pieces are dropped, so the clamped case above yields only [100,200] and an
        // empty range yields an empty list; pieces never carry the predefined period.
        if (n1.getDuration() > 0) newList.add(n1);
        if (n2.getDuration() > 0) newList.add(n2);
        return newList;
    }
}
