package com.wm.util.xform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time formatting.
 */
public class DateTimeDT
{
    private DateTimeDT()
    {
    }

    /** The date in the pattern, in the time zone (its id; the default one when null). */
    public static String convertDate(Date date, String pattern, String timeZone)
    {
        return convertDate(date, pattern, timeZone, null);
    }

    /** As convertDate, with the locale's names of months and days (the default when null). */
    public static String convertDate(Date date, String pattern, String timeZone, Locale locale)
    {
        // A new SimpleDateFormat is made on each call because SimpleDateFormat is not thread-safe,
        // so one instance cannot be shared across threads.
        SimpleDateFormat f = locale == null ? new SimpleDateFormat(pattern) : new SimpleDateFormat(pattern, locale);
        // An empty zone id is treated like null, so the default zone stays in use.
        if (timeZone != null && timeZone.length() > 0) {
            f.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return f.format(date);
    }

    /** The time (ms) in the pattern. */
    public static String dateTimeFormat(long time, String pattern)
    {
        // Uses the default zone and locale. The time is milliseconds since the epoch.
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
