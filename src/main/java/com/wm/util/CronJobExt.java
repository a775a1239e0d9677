package com.wm.util;

import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * A job on a calendar ("complex") schedule: it runs in every minute that matches its masks
 * (comma lists of months 1-12, days of the month 1-31, days of the week 1-7 with 1 Sunday, hours
 * 0-23 and minutes 0-59; an empty or missing list matches all) between its start and end dates.
 * Its settings are kept as Values: "name", "task", "startDate", "endDate" (ms, 0 for none),
 * "months", "daysOfMonth", "daysOfWeek", "hours", "minutes", and any string values set on it
 * (such as "execState").
 */
public class CronJobExt extends CronJob
{
    private static final long serialVersionUID = 1L;

    private final Values settings;
    /**
     * -1 matches no real minute, so the first matching minute always runs.
     */
    private volatile long lastRunMinute = -1;

    protected CronJobExt(Values settings)
    {
        // nextRun 0 and interval 60000 are never used for timing: Cron puts every CronJobExt on
        // its complex list.
        super(settings.getString("id") == null ? com.wm.util.text.UUID.generate() : settings.getString("id"),
              settings.getString("name"), (Runnable) settings.get("task"), 0L, 60000L, REPEAT);
        this.settings = settings;
    }

    public static CronJobExt createExt(Values settings)
    {
        return new CronJobExt(settings);
    }

    public Object getValue(String key)
    {
        return settings.get(key);
    }

    public void setValue(String key, String value)
    {
        settings.put(key, value);
    }

    /** Past its end date. */
    public boolean isExpired()
    {
        // An end of 0 or less means no end.
        long end = settings.getLong("endDate");
        return end > 0 && System.currentTimeMillis() > end;
    }

    public boolean isRunnable()
    {
        return super.isRunnable() && !isExpired();
    }

    /** Whether the time falls in a minute of the schedule not yet run. */
    public boolean shouldRun(long now)
    {
        long start = settings.getLong("startDate");
        long end = settings.getLong("endDate");
        // Both ends are inclusive: a time equal to start or end may still run.
        if ((start > 0 && now < start) || (end > 0 && now > end)) {
            return false;
        }
        // Whole minutes since the epoch; e.g. 125000 ms gives minute 2, so a second scan within
        // that minute starts nothing.
        long minute = now / 60000L;
        if (minute == lastRunMinute) {
            return false;
        }
        // Masks are matched in the JVM's default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        // Calendar counts months from 0, hence +1 to match 1-12.
        if (matches("months", cal.get(Calendar.MONTH) + 1)
            && matches("daysOfMonth", cal.get(Calendar.DAY_OF_MONTH))
            && matches("daysOfWeek", cal.get(Calendar.DAY_OF_WEEK))
            && matches("hours", cal.get(Calendar.HOUR_OF_DAY))
            && matches("minutes", cal.get(Calendar.MINUTE))) {
            // Recorded only on a match.
            lastRunMinute = minute;
            return true;
        }
        return false;
    }

    private boolean matches(String key, int value)
    {
        String list = settings.getString(key);
        if (list == null || list.trim().length() == 0) {
            return true;
        }
        // Commas and spaces both separate, so "1, 15" and "1 15" are the same; a token that is not
        // a number, such as "1-5", matches nothing.
        StringTokenizer st = new StringTokenizer(list, ", ");
        while (st.hasMoreTokens()) {
            try {
                if (Integer.parseInt(st.nextToken()) == value) {
                    return true;
                }
            } catch (NumberFormatException e) {
            }
        }
        return false;
    }
}
