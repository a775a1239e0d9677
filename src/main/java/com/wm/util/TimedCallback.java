package com.wm.util;

/**
 * Told by a TimedCallbackMap of each entry that timed out or was removed: setRemovedItem names
 * the entry, then run is called.
 */
public interface TimedCallback<K, V> extends Runnable
{
    /**
     * Called just before run, both under the callback's own lock.
     */
    public void setRemovedItem(K key, V value);
}
