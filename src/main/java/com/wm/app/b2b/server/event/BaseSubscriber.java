package com.wm.app.b2b.server.event;

import com.wm.util.event.Event;

/**
 * A subscriber to server events. EventManager hands it each event of the types it subscribed to
 * while it is enabled; a persistent subscription is one that is to outlive a restart.
 */
public abstract class BaseSubscriber {

    /**
     * A new subscriber starts enabled and persistent until told otherwise.
     */
    private boolean gEnabled = true;
    private boolean gPersist = true;

    /** Handles the event; true when the subscriber dealt with it. */
    public abstract boolean processEvent(Event event);

    /**
     * EventManager skips a disabled subscriber but keeps its subscription, so enabling again
     * resumes delivery.
     */
    public void enable(boolean enabled) {
        gEnabled = enabled;
    }

    public boolean isEnabled() {
        return gEnabled;
    }

    public void setPersist(boolean persist) {
        gPersist = persist;
    }

    public boolean isPersist() {
        return gPersist;
    }
}
