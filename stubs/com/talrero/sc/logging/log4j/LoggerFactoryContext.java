/*
 * Stand-in for the maker's shared-components logging library (log4j support): the process-wide
 * settings its layouts use (event source id and type, base logger name, time stamp format).
 * Written for this project from its callers.
 */
package com.talrero.sc.logging.log4j;

public class LoggerFactoryContext
{
    private static final LoggerFactoryContext INSTANCE = new LoggerFactoryContext();

    private volatile String eventSourceId = "";
    private volatile String eventSourceType = "";
    private volatile String baseLoggerName = "";
    private volatile String timestampFormat = "yyyy-MM-dd HH:mm:ss z";

    private LoggerFactoryContext()
    {
    }

    public static LoggerFactoryContext getInstance()
    {
        return INSTANCE;
    }

    public String getEventSourceId()              { return eventSourceId; }
    public void setEventSourceId(String id)       { eventSourceId = id; }
    public String getEventSourceType()            { return eventSourceType; }
    public void setEventSourceType(String type)   { eventSourceType = type; }
    public String getBaseLoggerName()             { return baseLoggerName; }
    public void setBaseLoggerName(String name)    { baseLoggerName = name; }
    public String getTimestampFormat()            { return timestampFormat; }
    public void setTimestampFormat(String format) { timestampFormat = format; }
}
