package com.wm.app.b2b.server.mon.event;

/**
 * Receives the events a monitoring client subscribed to.
 */
public interface ISEventSubscriber
{
    /**
     * Called with each event this subscriber signed up for.
     */
    public void processEvent(ISEvent ise);
}
