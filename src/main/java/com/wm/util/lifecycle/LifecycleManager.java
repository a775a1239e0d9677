package com.wm.util.lifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Registers listeners with the lifecycle handler of the current thread (the thread itself when
 * it is a LifecycleHandler). A thread that is none has a handler that is never cancelled or
 * killed and keeps no listeners.
 */
public class LifecycleManager
{
    /**
     * Weak keys, so a handler thread that is no longer referenced drops out of the map; the map
     * only lists handlers for close.
     */
    private static final Map<LifecycleHandler, Boolean> gHandlers =
        Collections.synchronizedMap(new WeakHashMap<LifecycleHandler, Boolean>());

    /**
     * Volatile so that registrations on other threads see a close.
     */
    private static volatile boolean gClosed = false;

    private static final LifecycleHandler NONE = new LifecycleHandler() {
        public void initLifecycle() { }
        public void processEvent(LifecycleEvent e) { }
        public void addListener(LifecycleListener l) { }
        public boolean removeListener(LifecycleListener l) { return false; }
        public List<LifecycleListener> getListeners() { return new ArrayList<LifecycleListener>(); }
        public void clear() { }
        public boolean canCancel() { return false; }
        public boolean canKill() { return false; }
        public boolean isCancelled() { return false; }
        public boolean isKilled() { return false; }
    };

    private LifecycleManager()
    {
    }

    public static LifecycleHandler getLifecycleHandler()
    {
        Thread t = Thread.currentThread();
        // Threads that are not handlers share NONE, which drops every listener.
        return t instanceof LifecycleHandler ? (LifecycleHandler) t : NONE;
    }

    public static void registerLifecycleListener(LifecycleListener l)
    {
        if (gClosed) {
            return;
        }
        LifecycleHandler h = getLifecycleHandler();
        h.addListener(l);
        // NONE keeps nothing, so it is never listed for close.
        if (h != NONE) {
            gHandlers.put(h, Boolean.TRUE);
        }
    }

    public static void unregisterLifecycleListener(LifecycleListener l)
    {
        getLifecycleHandler().removeListener(l);
    }

    /** At shutdown: listeners are no longer taken, and those registered are dropped. */
    public static void close()
    {
        gClosed = true;
        LifecycleHandler[] handlers;
        // Iterating a synchronized map's key set needs the map's lock; the copy lets the listeners
        // be cleared outside that lock.
        synchronized (gHandlers) {
            handlers = gHandlers.keySet().toArray(new LifecycleHandler[0]);
            gHandlers.clear();
        }
        for (int i = 0; i < handlers.length; i++) {
            handlers[i].getListeners().clear();
        }
    }
}
