package com.wm.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A TimedMap whose entries expire when not used (put or read) for the timeout, checked every
 * so often in the background too; the callback is told of every entry that expires or is
 * removed.
 */
public class TimedCallbackMap<K, V> extends TimedMap<K, V>
{
    private final TimedCallback<K, V> callback;
    private final Timer timer;

    public TimedCallbackMap(TimedCallback<K, V> callback, long timeout)
    {
        super(timeout);
        this.callback = callback;
        // A daemon timer, so it does not keep the VM running.
        timer = new Timer("TimedCallbackMap", true);
        if (timeout > 0) {
            // Checks twice per timeout, but no more often than once a second. A timeout of 600 ms
            // gives a check every 1000 ms.
            long period = Math.max(1000L, timeout / 2);
            timer.schedule(new TimerTask() {
                public void run() {
                    expire();
                }
            }, period, period);
        }
    }

    void touched(Entry<V> e)
    {
        // Reading restarts the entry's clock, so entries expire when idle, not by age.
        e.time = System.currentTimeMillis();
    }

    void removed(K key, V value)
    {
        // Holding the callback's lock keeps setRemovedItem and run for one entry from mixing with
        // another thread's.
        synchronized (callback) {
            callback.setRemovedItem(key, value);
            callback.run();
        }
    }
}
