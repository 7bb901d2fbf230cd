package com.ericsson.bigdata.common.timeresolution;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.TimeZone;

/**
 * Time resolutions that follow the calendar of a time zone, so their length in seconds depends on
 * the timestamp (DST changes, month lengths). Timestamps are epoch seconds; weeks start on Monday.
 */
public enum CalendarResolution
{
	DAY( ChronoUnit.DAYS, 24 * 3600L ),
	WEEK( ChronoUnit.WEEKS, 7 * 24 * 3600L ),
	MONTH( ChronoUnit.MONTHS, 30 * 24 * 3600L );

	private final ChronoUnit	unit;
	private final long			nominalSeconds;

	private CalendarResolution( ChronoUnit unit, long nominalSeconds )
	{
		this.unit = unit;
		this.nominalSeconds = nominalSeconds;
	}

	/**
	 * The nominal length: a day of 24 hours, a week of 7 days, a month of 30 days.
	 */
	public long getResolutionInSeconds()
	{
		return nominalSeconds;
	}

	public long getStart( long timestamp, TimeZone tz )
	{
		return start( timestamp, tz ).toEpochSecond();
	}

	/**
	 * The start of the next bucket, also after a bucket that began late (a DST gap at midnight).
	 */
	public long getEnd( long timestamp, TimeZone tz )
	{
		return getStart( start( timestamp, tz ).plus( 1, unit ).toEpochSecond(), tz );
	}

	/**
	 * The same local time one unit earlier.
	 */
	public long getRetentionPeriodStart( long timestamp, TimeZone tz )
	{
		return local( timestamp, tz ).minus( 1, unit ).toEpochSecond();
	}

	/**
	 * The time zone's offset from GMT at the timestamp, in seconds.
	 */
	public long getOffsetFromGMTToNormalize( long timestamp, TimeZone tz )
	{
		return local( timestamp, tz ).getOffset().getTotalSeconds();
	}

	private ZonedDateTime start( long timestamp, TimeZone tz )
	{
		ZonedDateTime day = local( timestamp, tz ).truncatedTo( ChronoUnit.DAYS );
		switch ( this )
		{
		case WEEK:
			day = day.with( TemporalAdjusters.previousOrSame( DayOfWeek.MONDAY ) );
			break;
		case MONTH:
			day = day.withDayOfMonth( 1 );
			break;
		default:
			break;
		}
		return day;
	}

	private static ZonedDateTime local( long timestamp, TimeZone tz )
	{
		return Instant.ofEpochSecond( timestamp ).atZone( tz.toZoneId() );
	}
}
