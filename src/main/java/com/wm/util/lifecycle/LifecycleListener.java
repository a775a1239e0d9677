package com.wm.util.lifecycle;

/**
 * Told of the lifecycle events of the thread it registered with (see LifecycleManager).
 */
public interface LifecycleListener
{
    /**
     * Called with each event the thread's handler passes on.
     */
    public void update(LifecycleEvent e);
}
