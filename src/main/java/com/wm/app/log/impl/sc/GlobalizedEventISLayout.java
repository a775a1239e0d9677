package com.wm.app.log.impl.sc;

import com.talrero.sc.logging.log4j.GlobalizedEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The server log's own line layout: the time stamp, the message id in brackets and the text, as
 * in "2010-01-31 10:00:00 EST [ISS.0025.0001C] text". Events of other loggers get the time stamp,
 * their text, and their throwable's stack.
 */
public class GlobalizedEventISLayout extends Layout
{
    private SimpleDateFormat _format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");

    public GlobalizedEventISLayout()
    {
    }

    public void setTimestampFormat(String format)
    {
        // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException, leaving the
        // old format in place.
        _format = new SimpleDateFormat(format);
    }

    public String format(LoggingEvent event)
    {
        StringBuffer sb = new StringBuffer();
        // SimpleDateFormat is not thread-safe, and appenders may format from several threads at
        // once.
        synchronized (_format) {
            sb.append(_format.format(new Date(event.timeStamp)));
        }
        Object msg = event.getMessage();
        if (msg instanceof GlobalizedEvent) {
            GlobalizedEvent ge = (GlobalizedEvent) msg;
            // For globalized events, any throwable of the logging event is not printed.
            sb.append(" [").append(ge.getMessageId()).append("] ").append(ge.getText());
            sb.append(LINE_SEP);
        } else {
            sb.append(' ').append(event.getRenderedMessage()).append(LINE_SEP);
            // Each line of the throwable's stack is written on its own line after the message.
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
        // False tells log4j this layout writes throwables itself, so appenders should not append
        // them again.
        return false;
    }

    public void activateOptions()
    {
    }
}
