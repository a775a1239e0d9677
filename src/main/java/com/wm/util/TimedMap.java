package com.wm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map whose entries expire: an entry not put again within the maximum time (ms; 0 for never)
 * is dropped. Expired entries are dropped when the map is used.
 */
public class TimedMap<K, V>
{
    /**
     * Guarded by this map's lock.
     */
    private final Map<K, Entry<V>> map = new HashMap<K, Entry<V>>();
    private long maxTime = 0;

    static final class Entry<V>
    {
        final V value;
        /**
         * When the entry was put, or last read if touched updates it. It is compared with now
         * minus maxTime.
         */
        long time;

        Entry(V value, long time)
        {
            this.value = value;
            this.time = time;
        }
    }

    public TimedMap()
    {
    }

    public TimedMap(long maxTime)
    {
        this.maxTime = maxTime;
    }

    public synchronized void setMaxTime(long maxTime)
    {
        this.maxTime = maxTime;
    }

    public synchronized long getMaxTime()
    {
        return maxTime;
    }

    public V put(K key, V value)
    {
        Entry<V> old;
        // Expiring first means a timed-out old entry is reported through removed and is not
        // returned as the replaced value.
        expire();
        synchronized (this) {
            // Replacing a value does not call removed for the old one.
            old = map.put(key, new Entry<V>(value, System.currentTimeMillis()));
        }
        return old == null ? null : old.value;
    }

    public V get(K key)
    {
        expire();
        synchronized (this) {
            Entry<V> e = map.get(key);
            if (e == null) {
                return null;
            }
            touched(e);
            return e.value;
        }
    }

    public V remove(K key)
    {
        Entry<V> e;
        synchronized (this) {
            e = map.remove(key);
        }
        if (e == null) {
            return null;
        }
        // Called after the lock is released, so the map is not held while the callback runs.
        removed(key, e.value);
        return e.value;
    }

    /** A copy of the keys, so the map may be changed while going through them. */
    public Set<K> keySet()
    {
        expire();
        synchronized (this) {
            return new HashSet<K>(map.keySet());
        }
    }

    public int size()
    {
        expire();
        synchronized (this) {
            return map.size();
        }
    }

    /** Called under the map's lock when an entry is read. */
    void touched(Entry<V> e)
    {
    }

    /** Called, outside the map's lock, for each entry removed or expired. */
    void removed(K key, V value)
    {
    }

    /** Drops the expired entries. */
    void expire()
    {
        ArrayList<Object[]> gone = null;
        synchronized (this) {
            // A maxTime of zero or less means entries never expire.
            if (maxTime <= 0) {
                return;
            }
            // With maxTime 60000, an entry stamped 61 s ago is dropped, and one stamped exactly 60
            // s ago stays.
            long limit = System.currentTimeMillis() - maxTime;
            for (Iterator<Map.Entry<K, Entry<V>>> it = map.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<K, Entry<V>> me = it.next();
                if (me.getValue().time < limit) {
                    // Removed through the iterator, as removing from the map directly would break
                    // the iteration.
                    it.remove();
                    if (gone == null) {
                        gone = new ArrayList<Object[]>();
                    }
                    // Keys and values are collected so removed can be called once the lock is let
                    // go.
                    gone.add(new Object[] { me.getKey(), me.getValue().value });
                }
            }
        }
        if (gone != null) {
            for (int i = 0; i < gone.size(); i++) {
                removed((K) gone.get(i)[0], (V) gone.get(i)[1]);
            }
        }
    }
}
