package com.wm.g11n.text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date texts that read the same wherever they are made.
 */
public class DateUtils
{
    /** The date as yyyy-MM-dd HH:mm:ss.SSS in GMT: fixed width, so the texts sort as the dates do. */
    public static String getGmtDateTimeString(Date date)
    {
        // A new format on each call, because SimpleDateFormat must not be shared between threads.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date);
    }
}
