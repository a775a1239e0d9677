package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.mon.MessageKey;

import java.io.Serializable;
import java.util.Date;

/**
 * An event of the server the monitoring API hands to its subscribers: what kind it is (its type
 * text and the event code it was subscribed to under, see ISMonEvtMgr), where it came from and
 * when.
 */
public abstract class ISEvent implements Serializable
{
    static final long serialVersionUID = 1L;

    protected MessageKey gEventType;
    protected int gEventCode;
    /**
     * Set when the event is made; subclasses may replace it with the time the server gives.
     */
    protected Date gWhen = new Date();
    protected String gSource;

    /**
     * Null when a subclass set no type key.
     */
    public String getEventType()
    {
        return gEventType == null ? null : gEventType.getValue();
    }

    public int getEventCode()
    {
        return gEventCode;
    }

    /**
     * Returns the held Date itself, so a caller that changes it changes the event.
     */
    public Date getWhen()
    {
        return gWhen;
    }

    public String getSource()
    {
        return gSource;
    }
}
