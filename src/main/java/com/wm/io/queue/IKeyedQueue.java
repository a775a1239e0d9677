package com.wm.io.queue;

/**
 * A queue whose elements carry keys: dequeueKeyMatch tells whether an element's key answers a
 * requested key; a queue with ordered inserts places a new key before an older one where
 * insertBefore says so.
 */
public interface IKeyedQueue
{
    public boolean dequeueKeyMatch(String k1, String k2);

    public boolean orderedInserts();

    public boolean insertBefore(String newKey, String key);
}
