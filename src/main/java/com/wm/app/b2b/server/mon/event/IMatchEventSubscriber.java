package com.wm.app.b2b.server.mon.event;

/**
 * A subscriber that says which events it wants; the event manager keeps them sorted, so they
 * are also Comparable.
 */
public interface IMatchEventSubscriber extends ISEventSubscriber
{
    /**
     * True when this subscriber wants the event.
     */
    public boolean match(ISEvent event);
}
