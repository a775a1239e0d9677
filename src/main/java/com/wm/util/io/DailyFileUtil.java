package com.wm.util.io;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Names of files that start anew every day. A file name pattern may hold a date pattern in braces
 * (SimpleDateFormat letters), e.g. "logs/server{yyyyMMdd}.log" gives "logs/server20100131.log"
 * today; a name without braces stays as it is.
 */
public class DailyFileUtil
{
    private DailyFileUtil()
    {
    }

    /**
     * Each {...} becomes the current time in the format given inside. An unclosed '{' and all
     * after it stay as they are, so "x{" gives "x{". Null gives null.
     */
    public static String generateFilename(String pattern)
    {
        if (pattern == null) {
            return null;
        }
        // One instant for all brace groups, so every part of a name shows the same time, even
        // across midnight.
        Date now = new Date();
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (true) {
            int open = pattern.indexOf('{', pos);
            int close = open < 0 ? -1 : pattern.indexOf('}', open + 1);
            if (open < 0 || close < 0) {
                sb.append(pattern.substring(pos));
                break;
            }
            sb.append(pattern.substring(pos, open));
            // An invalid pattern inside the braces makes SimpleDateFormat throw
            // IllegalArgumentException.
            sb.append(new SimpleDateFormat(pattern.substring(open + 1, close)).format(now));
            pos = close + 1;
        }
        return sb.toString();
    }

    /** The time (ms) of the coming midnight, local time: when a daily file rolls. */
    public static long getMidnightTime()
    {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Added after the zeroing, so any time today, even exactly midnight, gives the next
        // midnight and never now.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }
}
