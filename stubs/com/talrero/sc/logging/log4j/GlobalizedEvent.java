/*
 * Stand-in for the maker's shared-components logging library (log4j support): the message object
 * of a coded log event, carrying its message id and its text. Written for this project from its
 * callers; it does the work with plain log4j 1.2.
 */
package com.talrero.sc.logging.log4j;

import java.io.Serializable;

public class GlobalizedEvent implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String messageId;
    private final String componentId;
    private final int major;
    private final int minor;
    private final int level;
    private final String text;
    private final long time;

    public GlobalizedEvent(String messageId, String componentId, int major, int minor, int level,
                           String text, long time)
    {
        this.messageId = messageId;
        this.componentId = componentId;
        this.major = major;
        this.minor = minor;
        this.level = level;
        this.text = text;
        this.time = time;
    }

    public String getMessageId()   { return messageId; }
    public String getComponentId() { return componentId; }
    public int getMajor()          { return major; }
    public int getMinor()          { return minor; }
    public int getLevel()          { return level; }
    public String getText()        { return text; }
    public long getTime()          { return time; }

    /** What a layout that only renders the message shows: the id in brackets and the text. */
    public String toString()
    {
        return "[" + messageId + "] " + text;
    }
}
