/*
 * Represents a time resolution either as a fixed length held in a Long or as a CalendarResolution,
 * with exactly one of the two set by the Long, CalendarResolution or String constructor. Each
 * method checks which field is set: the fixed length is used with plain modulo arithmetic, and the
 * calendar kind is delegated to CalendarResolution with a timestamp and TimeZone. It aligns
 * timestamps to period start and end, and gives retention starts and time zone offsets. Equality
 * and hashing follow the set field, while ordering compares lengths in seconds across both kinds.
 */
package com.ericsson.bigdata.common.timeresolution;

import java.util.TimeZone;

/**
 * Util class that encapsulates a time resolution, given either as a fixed length
 * or as a {@link CalendarResolution}.
 *
 */
public class TimeResolution implements Comparable<TimeResolution>
{

    /**
     * Only one of these two fields is set by any constructor; the methods use resolution == null
     * to select the calendar branch.
     */
    private Long resolution = null;
    private CalendarResolution calResolution = null;

    public TimeResolution(Long res)
    {
        this.resolution = res;
    }

    public CalendarResolution getCalendarResolution()
    {
        return calResolution;
    }

    public TimeResolution(CalendarResolution res)
    {
        this.calResolution = res;
    }

    /**
     * An exact CalendarResolution constant name is tried first; any other text must parse as a
     * long, or NumberFormatException is thrown.
     */
    public TimeResolution(String res)
    {
        try
        {
            this.calResolution = CalendarResolution.valueOf(res);
        }
        catch (Exception e)
        {
            this.resolution = Long.parseLong(res);
        }
    }

    /**
     * For a calendar resolution this is the length of the period that contains the timestamp in
     * the given zone, so it can vary with timestamp and zone, unlike getResolution().
     */
    public long getResolution(long timestamp, TimeZone tz)
    {
        if (this.resolution == null)
        {
            return calResolution.getEnd(timestamp, tz) - calResolution.getStart(timestamp, tz);
        }
        else
        {
            return this.resolution;
        }
    }

    public long getResolution()
    {
        if (this.resolution == null)
        {
            return calResolution.getResolutionInSeconds();
        }
        else
        {
            return this.resolution;
        }
    }

    public long getStart(long timestamp, TimeZone tz)
    {
        if (this.resolution == null)
        {
            return Math.max(0, calResolution.getStart(timestamp, tz));
        }
        else
        {
            // Example with resolution 900 and timestamp 1000: 1000 % 900 = 100, so the start is
            // 900; a negative timestamp is clamped to 0.
            return Math.max(0, (timestamp - (timestamp % resolution)));
        }
    }

    public long getEnd(long timestamp, TimeZone tz)
    {
        if (this.resolution == null)
        {
            return calResolution.getEnd(timestamp, tz);
        }
        else
        {
            // Example with resolution 900 and timestamp 1000: the end is 900 + 900 = 1800, which
            // is one full period after getStart.
            return (timestamp - (timestamp % resolution)) + resolution;
        }
    }

    public long getRetentionPeriodStart(long timeStamp, TimeZone tz)
    {
        if (this.resolution == null)
        {
            return calResolution.getRetentionPeriodStart(timeStamp,tz);
        }
        else
        {
            // A fixed resolution keeps exactly one period back from the given timestamp.
            return timeStamp - this.resolution;
        }
    }

    public long getOffsetFromGMTToNormalize(long timestamp, TimeZone tz)
    {
        if (this.resolution == null)
        {
            return calResolution.getOffsetFromGMTToNormalize(timestamp,tz);
        }
        else
        {
            // The fixed length is compared with DAY's length in seconds, so it is taken in
            // seconds; anything of a day or longer uses DAY's offset.
            if (this.resolution < CalendarResolution.DAY.getResolutionInSeconds())
            {
                return 0;
            }
            else
            {
                return CalendarResolution.DAY.getOffsetFromGMTToNormalize(timestamp,tz);
            }
        }
    }

    public String getName()
    {
        // The result is either the lowercased constant name or the decimal length, such as "900".
        return this.resolution == null ? this.calResolution.name().toLowerCase() : this.resolution.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof TimeResolution)
        {

            TimeResolution other = (TimeResolution) o;

            // A calendar resolution never equals a fixed one, even when their lengths match;
            // hashCode follows the same field, so the two stay consistent.
            return (calResolution != null && other.calResolution != null && calResolution.equals(other.calResolution))
                    || (resolution != null && other.resolution != null && resolution.equals(other.resolution));
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return calResolution != null ? calResolution.hashCode() : (resolution != null ? resolution.hashCode() : 0);
    }

    @Override
    public int compareTo(TimeResolution o)
    {
        // Mixed kinds compare by length in seconds, so compareTo can return 0 for objects that
        // equals() treats as different.
        if (calResolution != null && o.calResolution != null)
        {
            return Long.compare(calResolution.getResolutionInSeconds(), o.calResolution.getResolutionInSeconds());
        }
        else if (resolution != null && o.resolution != null)
        {
            return Long.compare(resolution, o.resolution);
        }
        else if (calResolution != null && o.resolution != null)
        {
            return Long.compare(calResolution.getResolutionInSeconds(), o.resolution);
        }
        else if (resolution != null && o.calResolution != null)
        {
            return Long.compare(resolution, o.calResolution.getResolutionInSeconds());
        }
        else
        {
            throw new RuntimeException("The two TimeResolution objects cannot be compared baceause their necessary fields are not filled in.");
        }
    }
}
