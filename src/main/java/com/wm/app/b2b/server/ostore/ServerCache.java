/*
 * Keeps one static store of per-service cache objects, keyed by each service name's string form,
 * and offers static calls to set it up, restore it, query and configure caching per service, and
 * read or write cached outputs. init must succeed before load, gc, shutdown and getCacheStore act.
 * Each lookup takes access with getForRead or getForUpdate and pairs it with release, mostly in a
 * finally block. Statistics and the journal are updated only after that release, once a setting
 * has changed.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

/**
* ServerCache service caching repository
*/
public class ServerCache {
    /**
     * Store type set by init; load restores saved entries only when storeType equals this value.
     */
    static final int FILE_STORE = 1;
    static int storeType = 0;
    static CacheStore cacheStore = null;
    /**
     * Set true only after the FileStore is built, so a failed init leaves it false and a later
     * init call tries again.
     */
    static boolean initialized = false;

    /**
     * Passed to FileStore only when persistence is on; otherwise a null path is passed.
     */
    final static transient String storePath = "datastore/ServiceCache";

    public static void init() {
        if (initialized) {
            JournalLogger.logDebugPlus(3, 9999, 16, "Already initialized");

            return;
        }

        String prop = Config.getProperty("watt.server.cache.isPersistent");
        // Boolean parsing yields true only for "true" in any letter case, so a missing property or
        // any other text means non-persistent.
        boolean isPersistent = new Boolean(prop).booleanValue();

        JournalLogger.logDebugPlus(3, 9999, 16, "isPersistent=" + isPersistent);

        // keep reference to any service cache information
        storeType = FILE_STORE;
        try {
            cacheStore = new FileStore(isPersistent ? storePath : null);
        } catch (OStoreException ex) {
            JournalLogger.log(9998, 16, ex);
            // Leaves initialized false, so load, gc, shutdown and getCacheStore stay no-ops.
            return;
        }

        initialized = true;
    }

    /**
     * Restores each saved key into its owning service's cache object, which getKeySvc derives from
     * the key, and registers that service in statistics.
     */
    public static void load() {
        if (!initialized) {
            JournalLogger.logDebugPlus(3, 9999, 16, "Not initialized");

            return;
        }

        if (storeType != FILE_STORE)
            return;

        // restore saved entries
        FileStore store = (FileStore) cacheStore;
        String[] keys = store.restore();
        // A null from restore means there is nothing to restore.
        if (keys == null)
            return;

        for (int i = 0; i < keys.length; i++) {
            Values v = store.load(keys[i]);
            FileCache fc = null;
            try {
                String svcName = FileCache.getKeySvc(keys[i]);

                // found key's entry
                fc = (FileCache) store.getForUpdate(svcName);

                if (fc != null) {
                    fc.restore(keys[i], v);

                    // ensure key's service is in statistics
                    com.wm.lang.ns.NSName name = com.wm.lang.ns.NSName.create(svcName);
                    if (name != null) {
                        com.wm.app.b2b.server.stats.Statistics.addCacheEntry(name);
                    }
                } else {
                    // odd, no entry found
                    // remove key's value
                    store.delete(keys[i]);
                }
            } catch (OStoreException ex) {
                JournalLogger.log(9998, 16, ex);
                // The store is reopened after a failure and the loop goes on with the next key.
                store.reopen();
            } finally {
                store.release();
            }
        }
    }

    /**
     * Always builds a FileCache, matching the single store type init sets up.
     */
    private static ServiceCache makeServiceCache(com.wm.lang.ns.NSName svc) {
        return new FileCache(svc);
    }

    public static void gc() {
        if (!initialized) {
            return;
        }

        cacheStore.gc();
    }

    public static void shutdown() {
        if (!initialized) {
            return;
        }

        cacheStore.shutdown();
    }

    public static CacheStore getCacheStore() {
        if (!initialized)
            return null;

        return cacheStore;
    }

    // check is svc is enabled for caching
    public static boolean isEnabled(com.wm.lang.ns.NSName svc) throws OStoreException {
        try {
            ServiceCache sc = (ServiceCache) cacheStore.getForRead(svc.toString());
            return sc != null && sc.isEnabled();
        } finally {
            cacheStore.release();
        }
    }

    // check if svc is enabled for prefetch
    public static boolean isPrefetch(com.wm.lang.ns.NSName svc) throws OStoreException {
        try {
            ServiceCache sc = (ServiceCache) cacheStore.getForRead(svc.toString());
            // disableCache and disablePrefetch set the threshold to -1, so a negative threshold
            // means prefetch off and zero or more means on.
            return sc != null && sc.getPrefetchThreshold() >= 0;
        } finally {
            cacheStore.release();
        }
    }

    public static int getPrefetchThreshold(com.wm.lang.ns.NSName svc) throws OStoreException {
        try {
            ServiceCache sc = (ServiceCache) cacheStore.getForRead(svc.toString());

            // Returns 0 when the service has no cache object.
            return sc != null ? sc.getPrefetchThreshold() : 0;
        } finally {
            cacheStore.release();
        }
    }

    // get service time-to-live in milliseconds, 0 if svc has no cache
    public static long getTTLInMillis(com.wm.lang.ns.NSName svc) throws OStoreException {
        try {
            ServiceCache sc = (ServiceCache) cacheStore.getForRead(svc.toString());

            // Returns 0 when the service has no cache object; otherwise the value getTTL gives,
            // which the interface describes as milliseconds.
            return sc != null ? sc.getTTL() : 0;
        } finally {
            cacheStore.release();
        }
    }

    // set service time-to-live
    public static void setTTLInMins(com.wm.lang.ns.NSName svc, int minutes) throws OStoreException {
        try {
            // Unlike enableCache, this never creates a cache object; a service without one is left
            // unchanged.
            ServiceCache sc = (ServiceCache) cacheStore.getForUpdate(svc.toString());
            if (sc != null) {
                sc.setTTL(minutes);
            }
        } finally {
            cacheStore.release();
        }
    }

    // enable caching with ttl in minutes
    // if not already enabled, add cache entry for svc and statistics
    public static void enableCache(com.wm.lang.ns.NSName svc, int minutes) throws OStoreException {
        ServiceCache sc = null;
        try {
            // The TTL is applied even when the service is already enabled; the early return then
            // skips the store put, statistics and journal, so only the TTL changes.
            sc = (ServiceCache) cacheStore.getForUpdate(svc.toString());
            if (sc == null) {
                sc = makeServiceCache(svc);
            }
            sc.setTTL(minutes);

            if (sc.isEnabled()) {
                return;
            }

            // enable
            cacheStore.put(svc.toString(), sc);
            sc.setEnabled(true);
        } finally {
            cacheStore.release();
        }
        // update statistics and journal
        com.wm.app.b2b.server.stats.Statistics.setCacheParams(svc, true, false);

        JournalLogger.logDebugPlus(3, 9999, 16, "Cache Enabled (" + svc + ") TTL=" + minutes + " minutes");
    }

    // disable caching on svc
    // this removes statistics info, and existing cache entries
    public static void disableCache(com.wm.lang.ns.NSName svc) throws OStoreException {
        ServiceCache sc = null;
        try {
            // A service with no cache object returns at once, with no statistics update or journal
            // entry.
            sc = (ServiceCache) cacheStore.getForUpdate(svc.toString());
            if (sc == null)
                return;

            sc.setEnabled(false);
            // The object is removed from the store first, then still altered through the local
            // reference: prefetch off and entries cleared.
            cacheStore.remove(svc.toString());
            // disable prefetch
            sc.setPrefetchThreshold(-1);
            sc.clearEntries();
        } finally {
            cacheStore.release();
        }

        // update statitics and journal
        com.wm.app.b2b.server.stats.Statistics.setCacheParams(svc, false, false);

        JournalLogger.logDebugPlus(3, 9999, 16, "Cache Disabled (" + svc.toString() + ")");
    }

    // enable svc caching prefetch
    public static void enablePrefetch(com.wm.lang.ns.NSName svc, int threshold) throws OStoreException {
        ServiceCache sc = null;
        try {
            sc = (ServiceCache) cacheStore.getForUpdate(svc.toString());
            // Prefetch applies only to services whose caching is enabled.
            if (sc == null || !sc.isEnabled()) {
                return;
            }

            // A negative threshold leaves the old value in place, though statistics are still
            // updated with prefetch on.
            if (threshold >= 0)
                sc.setPrefetchThreshold(threshold);
        } finally {
            cacheStore.release();
        }
        // update statistics
        com.wm.app.b2b.server.stats.Statistics.setCacheParams(svc, true, true);
    }

    // disable svc prefetch
    public static void disablePrefetch(com.wm.lang.ns.NSName svc) throws OStoreException {
        ServiceCache sc = null;

        try {
            sc = (ServiceCache) cacheStore.getForUpdate(svc.toString());
            if (sc == null || !sc.isEnabled()) {
                return;
            }

            sc.setPrefetchThreshold(-1);
        } finally {
            cacheStore.release();
        }
        // update statistics
        com.wm.app.b2b.server.stats.Statistics.setCacheParams(svc, true, false);
    }

    // reset all shared cache entries
    public static void resetCache() throws OStoreException {
        // Each key is turned back into a service name and reset separately, so each service gets
        // its own acquire and release.
        java.util.Enumeration names = cacheStore.keys();

        while (names.hasMoreElements())
            resetCache(com.wm.lang.ns.NSName.create((String) names.nextElement()));
    }

    // reset all shared cached entries for svc
    public static void resetCache(com.wm.lang.ns.NSName svc) throws OStoreException {
        ServiceCache sc = null;

        try {
            sc = (ServiceCache) cacheStore.getForUpdate(svc.toString());

            // Missing or disabled services are skipped without clearing statistics or writing a
            // journal entry.
            if (sc == null || !sc.isEnabled())
                return;
            sc.clearEntries();
            // update statistics
            com.wm.app.b2b.server.stats.Statistics.clearCacheEntry(svc);

            JournalLogger.log(5, 16, svc.toString());
        } finally {
            cacheStore.release();
        }
    }

    public static Values get(com.wm.lang.ns.NSName svc, String key, Values args) {
        ServiceCache sc = null;
        Values out = null;
        try {
            sc = (ServiceCache) cacheStore.getForRead(svc.toString());
            // If the service has no cache object, sc is null and out stays null, which the
            // caller sees as a cache miss.
            if (sc != null)
                out = sc.get(key, args);
            cacheStore.release();
        } catch (OStoreGCException ex) {
            JournalLogger.logDebugPlus(3, 9999, 16, "[Get/GC] " + ex.getMessage());
        } catch (OStoreException ex) {
            JournalLogger.logDebugPlus(3, 9998, 16, ex);
            cacheStore.release();
        }
        return out;
    }

    public static void put(com.wm.lang.ns.NSName svc, String key, Values args, Values out) {
        ServiceCache sc = null;
        try {
            // Read access is enough here; a service without a cache object simply has its output
            // left uncached.
            sc = (ServiceCache) cacheStore.getForRead(svc.toString());
            if (sc != null)
                sc.put(key, args, out);
            cacheStore.release();
        } catch (OStoreGCException ex) {
            JournalLogger.logDebugPlus(3, 9999, 16, "[Put/GC] " + ex.getMessage());
        } catch (OStoreException ex) {
            JournalLogger.logDebugPlus(3, 9998, 16, ex);
            cacheStore.release();
        }
    }

    // sweep all services cache entries
    public static void sweep() {
        java.util.Enumeration e = null;
        long startSweep = System.currentTimeMillis();
        ServiceCache sc = null;

        // Each service cache object drops its expired entries, and the store is committed once
        // after all of them.
        for (e = cacheStore.elements(); e.hasMoreElements();) {
            sc = (ServiceCache) e.nextElement();
            sc.sweepEntries();
        }

        cacheStore.commit();

        long endSweep = System.currentTimeMillis();
        // Integer division in whole minutes: 90000 ms gives 1 and is logged, 59999 ms gives 0 and
        // is not.
        long mins = (endSweep - startSweep) / 60000;
        if (mins > 0)
            JournalLogger.logDebugPlus(3, 9999, 16, "Cache Sweep minutes=" + mins);
    }
}
