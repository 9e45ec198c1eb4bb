/*
 * Wraps a timestamp in whole seconds since the epoch. Static helpers give the current time and
 * turn minutes or days into seconds. getDate and the Date constructor convert to and from
 * milliseconds, and toString formats in the JVM default time zone.
 */
package org.valletia.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
*** A point in time, in seconds since the epoch
**/
public class DateTime
{

    // ------------------------------------------------------------------------

    public static final long MIN_TIME_SEC = 0L;                 // 1970/01/01
    public static final long MAX_TIME_SEC = 4102444799L;        // 2099/12/31 23:59:59 GMT

    public static long getCurrentTimeSec()
    {
        // Integer division drops the milliseconds rather than rounding.
        return System.currentTimeMillis() / 1000L;
    }

    public static long getCurrentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public static long MinuteSeconds(long minutes)
    {
        return minutes * 60L;
    }

    public static long DaySeconds(long days)
    {
        // DaySeconds(2) gives 172800.
        return days * 24L * 60L * 60L;
    }

    public static long DaySeconds(double days)
    {
        // Fractional days round to the nearest second: 1.5 gives 129600.
        return Math.round(days * 24.0 * 60.0 * 60.0);
    }

    public static TimeZone getDefaultTimeZone()
    {
        return TimeZone.getDefault();
    }

    public static DateTime getMinDate()
    {
        return new DateTime(MIN_TIME_SEC);
    }

    public static DateTime getMaxDate()
    {
        return new DateTime(MAX_TIME_SEC);
    }

    // ------------------------------------------------------------------------

    private long timeSec = 0L;

    public DateTime()
    {
        this(DateTime.getCurrentTimeSec());
    }

    public DateTime(long timeSec)
    {
        this.timeSec = timeSec;
    }

    public DateTime(Date date)
    {
        // A null date gives the epoch, and milliseconds are truncated.
        this((date != null)? (date.getTime() / 1000L) : 0L);
    }

    public long getTimeSec()
    {
        return this.timeSec;
    }

    public Date getDate()
    {
        return new Date(this.timeSec * 1000L);
    }

    /* "yyyy/MM/dd HH:mm:ss zzz" in the default time zone */
    public String toString()
    {
        // A new formatter is made per call, so no formatter is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss zzz");
        sdf.setTimeZone(DateTime.getDefaultTimeZone());
        return sdf.format(this.getDate());
    }

}
