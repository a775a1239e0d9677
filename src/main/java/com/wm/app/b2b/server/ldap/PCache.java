/*
 * Keeps each value with its put time in an access-ordered LinkedHashMap, so reads move an entry to
 * the end and trim drops from the front. Expiry is checked only on read, and every public method
 * locks the object because even a read reorders the map.
 */
package com.wm.app.b2b.server.ldap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache of directory users: at most capacity entries, the least recently used dropped
 * first, and each entry forgotten ttl milliseconds after it was put.
 */
public class PCache {

    private int capacity;
    private long ttl;
    /**
     * Third argument true gives access order; each value is stored as {value, Long put time}.
     */
    private LinkedHashMap map = new LinkedHashMap(16, 0.75f, true);

    PCache(int capacity, long ttl) {
        this.capacity = capacity;
        this.ttl = ttl;
    }

    public synchronized Object get(Object key) {
        if (key == null) return null;
        Object[] e = (Object[]) map.get(key);
        if (e == null) return null;
        // With ttl 60000 and a put at time 0, a read at 59999 returns the value and a read at
        // 60000 removes it; setTTL also applies to entries already present.
        if (System.currentTimeMillis() - ((Long) e[1]).longValue() >= ttl) {
            map.remove(key);
            return null;
        }
        return e[0];
    }

    public synchronized void put(Object key, Object value) {
        map.put(key, new Object[] { value, new Long(System.currentTimeMillis()) });
        trim();
    }

    public synchronized Object remove(Object key) {
        Object[] e = (Object[]) map.remove(key);
        return e == null ? null : e[0];
    }

    public synchronized void clear() {
        map.clear();
    }

    private void trim() {
        Iterator i = map.entrySet().iterator();
        // Removes from the head, the least recently used entry, until the size fits; capacity 0
        // empties the map after each put.
        while (map.size() > capacity && i.hasNext()) {
            i.next();
            i.remove();
        }
    }

    public synchronized int getCapacity() {
        return capacity;
    }

    public synchronized void setCapacity(int capacity) {
        this.capacity = capacity < 0 ? 0 : capacity;
        trim();
    }

    public synchronized long getTTL() {
        return ttl;
    }

    public synchronized void setTTL(long ttl) {
        this.ttl = ttl;
    }

    public synchronized int size() {
        return map.size();
    }
}
