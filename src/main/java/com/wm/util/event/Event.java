package com.wm.util.event;

import java.util.Date;

/**
 * An event: something that happened at a time. Subscribers to an event type ask for its events by
 * the name getClassName gives, the event's class name.
 */
public class Event {

    /**
     * Set when the event object is constructed, so an event's time is its creation time.
     */
    private final Date time = new Date();

    /** The name subscribers use for events of this type. */
    public String getClassName() {
        // The runtime class's name, so a subclass reports its own name.
        return getClass().getName();
    }

    /** When the event was raised. */
    public Date getTime() {
        return time;
    }
}
