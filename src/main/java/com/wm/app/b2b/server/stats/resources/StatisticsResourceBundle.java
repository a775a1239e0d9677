package com.wm.app.b2b.server.stats.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the server statistics: the uptime, from its days, hours, minutes and seconds.
 */
public class StatisticsResourceBundle extends ListResourceBundle
{
    /**
     * The patterns take days, hours, minutes and seconds as {0} to {3}; UptimeFormatNoDay leaves
     * out the days.
     */
    static final Object[][] contents = {
        {"UptimeFormatDays", "{0} days {1} hours {2} minutes"},
        {"UptimeFormatDay", "{0} day {1} hours {2} minutes"},
        {"UptimeFormatNoDay", "{1} hours {2} minutes {3} seconds"},
    };

    protected Object[][] getContents()
    {
        return contents;
    }
}
