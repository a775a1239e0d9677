/*
 * Stores values under string keys, each wrapped in a CachedEntry whose expiry moves forward by
 * gInterval on every put and get. The constructor schedules run with the Scheduler, starting at 0
 * and repeating every gInterval. run holds this object's monitor while it walks the table. It
 * drops each entry whose expiry has passed, and before each removal it gives the parent, if there
 * is one, the table id and the key. put and get do not take that monitor and go through
 * Hashtable's own per-call locking.
 */
package com.wm.app.b2b.server;

import com.wm.util.CronJob;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A cached hashtable abstraction with TTL per entry. The cleanup
 * interval defaults to DEF_INTERVAL (10 minutes). Expired entries are
 * removed by a scheduled task, and the optional parent is notified
 * of each expiration.
 */
public class CachedHash implements Runnable {
    static long DEF_INTERVAL = 10 * 60 * 1000; // default gc interval in ms (10 min)

    Hashtable gTable;
    long gInterval = DEF_INTERVAL;
    CronJob gTimer;
    CacheExpirationIf gParent;
    String gId;

    public CachedHash() { 
        this(DEF_INTERVAL, null, null);
    }

    public CachedHash( long aLong ) {
        this(aLong, null, null);
    }

    public CachedHash( long aLong, CacheExpirationIf parent, String id ) {
        gTable = new Hashtable();        
        gInterval = aLong;
        gParent = parent;
        gId = id;
        
        // The schedule is fixed here with the interval passed in; a later setInterval changes only
        // the time to live that later put and get apply.
        gTimer = Scheduler.scheduleTask("CachedHash", this, 0, gInterval);
    }

    public long getInterval() {
        return gInterval;
    }

    public void setInterval(long aLong) {
        gInterval = aLong;
    }

    public Object put(String key, Object aVal) {
        if (key == null) return null;

        CachedEntry ce = (CachedEntry)gTable.get(key);

        if (ce == null) {
            ce = new CachedEntry(gInterval);
		}

        ce.setValue(aVal);
        ce.reset(gInterval);
        // An existing entry is updated in place, so Hashtable.put returns that same CachedEntry
        // for a known key, and null for a new one.
        return gTable.put(key, ce);
    }

    public Object get(String aKey) {
        if (aKey == null) return null;

        CachedEntry ce = (CachedEntry)gTable.get(aKey);
        if (ce != null) {
            // A read renews the time to live: with a 10-minute interval, an entry read at minute 9
            // now expires at minute 19.
            ce.reset(gInterval);
            return ce.getValue();
        }
        return (ce == null) ? null : ce.getValue();
    }

    public boolean contains(String aKey) {
        return ( aKey == null || !gTable.containsKey(aKey)) ? false : true;
    }

    public Enumeration elements() {
        return gTable.elements();
    }

    public Enumeration keys() {
        return gTable.keys();
    }

    public String toString() {
        return gTable.toString();
    }

    public void run() {
        synchronized (this) {
            Enumeration e = gTable.keys();
            while ( e.hasMoreElements() ) {
                String key = (String) e.nextElement();
                CachedEntry ce = (CachedEntry)gTable.get(key);

                // Expired means gExpires is strictly before the current time.
                if (ce.isExpired()) {
                    if (gParent != null) {
                        gParent.handleCacheExpiration(gId, key);
                    }
                    gTable.remove(key);
                }
                ce = null;
            }
        }
    }    
}
