package com.wm.util.event;

/**
 * Base of the server's events: an event is told apart by its class name.
 */
public class Event
{
    public Event()
    {
    }

    /** The event's kind: the name of its class. */
    public String getClassName()
    {
        return getClass().getName();
    }
}
