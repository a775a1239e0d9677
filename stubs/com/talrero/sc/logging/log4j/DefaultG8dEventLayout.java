/*
 * Stand-in for the maker's shared-components logging library (log4j support): its default layout
 * for coded events. Each line holds the time stamp, the level, the event source type and id, the
 * message id and the text. Written for this project from its callers, on log4j 1.2.
 */
package com.talrero.sc.logging.log4j;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class DefaultG8dEventLayout extends Layout
{
    public DefaultG8dEventLayout()
    {
    }

    public String format(LoggingEvent event)
    {
        LoggerFactoryContext ctx = LoggerFactoryContext.getInstance();
        StringBuffer sb = new StringBuffer();
        sb.append(new SimpleDateFormat(ctx.getTimestampFormat()).format(new Date(event.timeStamp)));
        sb.append(' ').append(event.getLevel());
        sb.append(' ').append(ctx.getEventSourceType()).append(' ').append(ctx.getEventSourceId());
        Object msg = event.getMessage();
        if (msg instanceof GlobalizedEvent) {
            GlobalizedEvent ge = (GlobalizedEvent) msg;
            sb.append(" [").append(ge.getMessageId()).append("] ").append(ge.getText()).append(LINE_SEP);
        } else {
            sb.append(" [").append(event.getLoggerName()).append("] ").append(event.getRenderedMessage()).append(LINE_SEP);
            String[] stack = event.getThrowableStrRep();
            if (stack != null) {
                for (int i = 0; i < stack.length; i++) {
                    sb.append(stack[i]).append(LINE_SEP);
                }
            }
        }
        return sb.toString();
    }

    public boolean ignoresThrowable()
    {
        return false;
    }

    public void activateOptions()
    {
    }
}
