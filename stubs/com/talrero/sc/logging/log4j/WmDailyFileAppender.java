/*
 * Stand-in for the maker's shared-components logging library (log4j support): its file appender
 * that rolls the log every day, naming the old file after the date. Written for this project; the
 * work is done by log4j 1.2's DailyRollingFileAppender.
 */
package com.talrero.sc.logging.log4j;

import java.io.IOException;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;

public class WmDailyFileAppender extends DailyRollingFileAppender
{
    public WmDailyFileAppender()
    {
    }

    public WmDailyFileAppender(Layout layout, String filename, String datePattern) throws IOException
    {
        super(layout, filename, datePattern);
    }
}
