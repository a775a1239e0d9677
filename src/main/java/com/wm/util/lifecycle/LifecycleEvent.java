package com.wm.util.lifecycle;

/**
 * Something done to a running thread: its cancel (type CANCEL), its kill (KILL) or its timeout
 * (TIMEOUT), with a message for whoever it was working for.
 */
public class LifecycleEvent
{
    /**
     * Event types; LifecycleTimeoutEvent always uses TIMEOUT.
     */
    public static final int CANCEL = 1;
    public static final int KILL = 2;
    public static final int TIMEOUT = 3;

    private final int eventType;
    private final String message;

    /**
     * The type is stored as given and is not checked against the constants.
     */
    public LifecycleEvent(int eventType, String message)
    {
        this.eventType = eventType;
        this.message = message;
    }

    public int getEventType()
    {
        return eventType;
    }

    public String getMessage()
    {
        return message;
    }
}
