package com.wm.util.lifecycle;

import java.util.List;

/**
 * A thread that can be cancelled, killed or timed out: it keeps the listeners registered on it
 * and passes its events to them.
 */
public interface LifecycleHandler
{
    /** Readies the thread for a new piece of work: no listeners, not cancelled or killed. */
    public void initLifecycle();

    /**
     * Passes the event to the registered listeners.
     */
    public void processEvent(LifecycleEvent e);

    public void addListener(LifecycleListener l);

    public boolean removeListener(LifecycleListener l);

    public List<LifecycleListener> getListeners();

    public void clear();

    /**
     * Whether the thread can be cancelled or killed at all; LifecycleManager's handler for other
     * threads answers no.
     */
    public boolean canCancel();

    public boolean canKill();

    public boolean isCancelled();

    public boolean isKilled();
}
