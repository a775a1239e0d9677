package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * This class instantiates a service cache. A FileCache contains a hashtable of
 * the in/out value pairs to cache. The hashtable is keyed by a pseudo unique id
 * that can be based on the service input values or manually assigned. The
 * hashtable elements are lists of in/out value pairs. This provides the ability
 * to cache different outputs for one input values key.
 */
public class FileCache implements ServiceCache {
    
    /**
     * Read once at class load, so the cache store must be set up before FileCache is first used.
     */
    private static FileStore store = (FileStore) ServerCache.getCacheStore();
    private static boolean isPersistent = store.isPersistent();
    
    /**
     * An inner class used to create hashtable values ultimately stored in
     * the service cache. The service cache entries are vectors of values pairs
     * that can be added and removed in a thread safe manner.
     */
    static class CacheEntryList {
        /**
         * Same shared store as the outer class, looked up on its own.
         */
        private static FileStore store = (FileStore) ServerCache.getCacheStore();
        private boolean loaded;
        private boolean dirty;
        private String key;
        private Vector entries;

        public CacheEntryList(String key) {
            entries = new Vector(1);
            this.key = key;
            JournalLogger.logDebugPlus(3, 9999,
                    16, "Create List key=" + key);
            // A new list starts loaded; it is only unloaded by release on a persistent store.
            loaded = true;
        }

        public CacheEntryList(String key, Values v) {
            this(key);
            setValues(v);
        }

        public void delete() {
            if (!store.isPersistent()) {
                return;
            }

            // Removes the persisted copy only; the in-memory entries are not cleared.
            store.delete(key);
        }

        public int size() {
            return entries.size();
        }

        public CacheEntry getAt(int i) {
            return (CacheEntry) entries.elementAt(i);
        }

        public void access() {
            // Reloads entries dropped by release; every access must be paired with a release so
            // memory does not keep every list.
            if (store.isPersistent() && !loaded) {
                setValues(store.load(key));
                loaded = true;
            }
        }

        public void release() {
            if (store.isPersistent() && loaded) {
                // Writes back only when changed, then drops the entries so the list is held on
                // disk rather than in memory.
                if (dirty) {
                    store.store(key, getValues());
                    dirty = false;
                }
                entries.removeAllElements();
                loaded = false;
            }
        }

        public void add(CacheEntry ce) {
            entries.addElement(ce);
            if (!store.isPersistent()) {
                // The dirty flag only matters for a persistent store, where release writes it
                // back.
                return;
            }
            dirty = true;
        }

        public void setAt(CacheEntry ce, int i) {
            entries.setElementAt(ce, i);

            // Unlike add and removeAt, this marks dirty only while loaded.
            if (store.isPersistent() && loaded) {
                dirty = true;
            }
        }

        public void removeAt(int i) {
            entries.removeElementAt(i);
            if (!store.isPersistent()) {
                return;
            }
            dirty = true;
        }

        /**
         * Used when an entry is changed in place, such as by reset, which the list cannot see.
         */
        public void dirty() {
            dirty = true;
        }

        private Values getValues() {
            Values v = new Values();
            int len = this.size();
            for (int i = 0; i < len; i++) {
                v.put(getAt(i).getValues());
            }
            return v;
        }

        /**
         * A null from load, meaning nothing stored or a failed read, leaves the list empty.
         */
        private void setValues(Values v) {
            if (v == null) {
                return;
            }
            int len = v.size();
            for (int i = 0; i < len; i++) {
                // Each element is one entry's persisted Values, as written by getValues.
                CacheEntry ce = new CacheEntry((Values) v.get(i));
                this.entries.addElement(ce);
            }
        }
    }

    /**
     * Counts hits per entry id; the count is compared with the prefetch threshold during the
     * sweep.
     */
    private class InvokeCounter {

        private long invokes;

        public InvokeCounter() {
            invokes = 0;
        }

        public long getInvokes() {
            return invokes;
        }

        public void setInvokes(long cnt) {
            invokes = cnt;
        }

        public void increment() {
            invokes++;
        }
    }

    private Hashtable svcCache;
    private Hashtable svcIpModel;
    private NSName svc;
    private boolean enabled;
    private long TTLInMillis;
    private int prefetchThreshold;

    private Map cacheEntryInvokes;

    /**
     * @param svc
     *            NSName to associate
     */
    public FileCache(NSName svc) {
        this.svc = svc;
        this.enabled = false;
        // A zero passed in selects the 15 minute default.
        setTTL(0);
        // A negative threshold turns prefetch off, so expired entries are only removed.
        this.prefetchThreshold = -1;
        svcCache = new Hashtable(10);
        this.cacheEntryInvokes = new HashMap();
    }

    /**
     * @return Returns the enabled.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * @param enabled
     *            The enabled to set.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return Returns the TTL value in milliseconds
     */

    public long getTTL() {
        return this.TTLInMillis;
    }

    /**
     * Sets the TTL value in milliseconds; non-positive values select the
     * default of 15 minutes.
     * 
     * @param value
     *            in minutes
     */

    public void setTTL(int value) {
        // The multiply is done in long so large minute values do not overflow int; for example 20
        // gives 1200000 ms.
        if(value > 0)
            this.TTLInMillis = value * 60L * 1000L;
        else
            this.TTLInMillis = 900000L;
    }

    /**
     * @return Returns the prefetchThreshold.
     */
    public int getPrefetchThreshold() {
        return this.prefetchThreshold;
    }

    /**
     * @param threshold
     *            The cache entry prefetch invoke threshold.
     */
    public void setPrefetchThreshold(int threshold) {
        this.prefetchThreshold = threshold;
    }

    /**
     * Set the service signature for this service cache entry.
     * 
     * @param svcIpSig
     *            A Hashtable containing a map of the fields and structure of the
     *            input to the service for this cache entry.
     */
    public void setServiceInputModel(Hashtable svcIpSig) {
        this.svcIpModel = svcIpSig;
    }

    /**
     * Return the service signature for this service cache entry.
     * 
     * @return A Hashtable containing a map of the fields and structure of the
     *         input to the service for this cache entry or null if it is not
     *         defined.
     */
    public Hashtable getServiceInputModel() {
        return this.svcIpModel;
    }
    
    /**
     * Remove all the entries in the cache. This method also removes
     * the services input signature which serves as the cache entry
     * signature. This is needed to support cases where the input
     * signature changes since this should then invalidate the cache.
     */
    public synchronized void clearEntries(){
        // The map is swapped before buckets are deleted, so later lookups see an empty cache even
        // while deletion runs.
        Hashtable tmp = svcCache;
        svcCache = new Hashtable(10);
        Enumeration buckets = tmp.elements();
        while(buckets.hasMoreElements()){
            CacheEntryList bucket = (CacheEntryList)buckets.nextElement();
            bucket.delete();
        }
        svcIpModel = null;
        cacheEntryInvokes.clear();
    }

    /**
     * Retrieve an input/output value pair from the cache.
     * 
     * @param id
     *            The identifier of the input values if partial key.
     * @param input
     *            The cached input values used to identify the input/output
     *            value pair.
     */
    public synchronized Values get(String id, Values input) {

        // Cache retrieval is not enabled so just return null.
        if (!enabled)
            return null;

        boolean isLog = false;
        if(JournalLogger.getLevel() > 6)
            isLog = true;

        // Find the bucket which ostensibly should contain the
        // in/out cache entries that match the particular id.
        CacheEntryList hitList = (CacheEntryList) this.svcCache.get(id);

        // Return null if no hitlist could be found and therefore
        // no entries match as yet.
        if (hitList == null) {
            JournalLogger.logDebugPlus(3,
                    9999, 16,
                    "Cache Miss (hit list) for " + this.svc + "(id=" + id + ")");
            return null;
        }

        // Loads a persisted list; each return after this point releases it, except the clone
        // failure return.
        hitList.access();

        int len = hitList.size();

        // If the list is empty, then there is nothing left to
        // check.
        if (len <= 0) {

            if (isLog)
                JournalLogger.logDebugPlus(3,
                        9999, 16,
                        "Empty list for " + this.svc + "(id=" + id + ")");

            return null;
        }

        if (isLog && len > 1)
            JournalLogger.logDebugPlus(3,
                    9999, 16,
                    "Get ListLen=" + len + " for " + this.svc + "(id=" + id + ")");

        // Go through each in/out entry in the hit list and have
        // a look to see if we have a match. Exit when there is a
        // match or we run out of entries.
        int i = 0;
        CacheEntry ce = null;
        boolean isExpired = true;
        while (i < len) {

            ce = hitList.getAt(i++);

            // Expired entries are never matched here, so isExpired stays true only if no match is
            // found.
            if (!ce.isExpired()) {

                // We have a match so get the cached output and exit
                // this while loop.
                if (ce.equals(input)) {
                    isExpired = false;
                    break;
                }
            }

            if (isLog) {

                if (ce.isExpired())
                    JournalLogger.logDebugPlus(3,
                            9999, 16,
                            "Cache Miss for " + this.svc + "(id=" + id + ") is expired");
                else
                    JournalLogger.logDebugPlus(3,
                            9999, 16,
                            "Cache missed due to different inputs:: " + input.toString() + " -- vs. -- " + ce.getInput().toString());
            }

            // Clearing ce marks that no match was found when the loop ends.
            ce = null;
        }

        // If ce is null that means we went through the whole list
        // and no matches were found so we should return null.
        if (ce == null) {

            if (isLog)
                JournalLogger.logDebugPlus(3,
                        9999, 16,
                        "Cache Miss(Idx, cache entry) for " + this.svc + "(id="
                                + id + ")");

            hitList.release();

            return null;

        } 
        
        // When a match breaks the loop ce is set and isExpired is false, so this branch cannot be
        // taken then.
        if(this.prefetchThreshold < 0 && isExpired){
            
            if (isLog)
                JournalLogger.logDebugPlus(3,
                        9999, 16,
                        "Cache Miss for " + this.svc + "(id="
                                + id + ") is expired");
            
            hitList.release();
            
            return null;
        }

        // An entry restored from storage has no counter yet, so one is made starting at zero.
        InvokeCounter invokeCounter = this.getInvokeCounter(ce.getId());

        if (isLog)
            JournalLogger.logDebugPlus(3,
                    9999, 16,
                    "Cache Hit for " + this.svc + "(id=" + id + ") [hits="
                            + (invokeCounter.getInvokes() + 1) + "]");

        // Update the statistics on the number of cache hits.
        Statistics.cacheHit(this.svc);

        Values out = ce.getOutput();

        // Update the counter that indicates how many times the
        // code was called using this cache entry.
        invokeCounter.increment();

        // For in memory lists, need to deep clone to ensure object
        // isolation between caller of service and service
        // the object that is cached. The object that is
        // serialized to the db when persistent will be serialized
        // at that point so this case need not be handled.
        if (!FileCache.isPersistent) {

            try {
                out = (Values) IDataUtil.deepClone(out);
            } catch (IOException ioe) {
                if (isLog)
                    JournalLogger.logDebugPlus(3,
                            9999, 16,
                            "Cloning failed for " + this.svc + "(id=" + id + ")");

                return null;
            }
        }

        hitList.release();

        return out;
    }

    private InvokeCounter getInvokeCounter(String id) {

        InvokeCounter invokeCounter = (InvokeCounter) this.cacheEntryInvokes
                .get(id);

        if (invokeCounter == null)
            invokeCounter = this.addInvokeCounter(id);

        return invokeCounter;
    }

    private InvokeCounter addInvokeCounter(String id) {

        InvokeCounter invokeCounter = new InvokeCounter();

        this.cacheEntryInvokes.put(id, invokeCounter);

        return invokeCounter;
    }

    /**
     * Put a key, input/output value pair into the cache. The key is a partial
     * key if defined at the server level and it may be false which more than
     * one in/out value pairs may share. A vector list is used to hold these
     * in/out pairs.
     * 
     * @param id
     *            A partial or non partial key or id used to group like in/out
     *            value pairs.
     * @param input
     *            Input values to cache.
     * @param output
     *            Output values to cache.
     */
    public synchronized void put(String id, Values input, Values output) {

        // Return if not enabled.
        if (!enabled)
            return;

        JournalLogger.logDebugPlus(3,
                9999, 16,
                "Put id=" + id);

        CacheEntryList hitList = (CacheEntryList) this.svcCache.get(id);

        if (hitList == null) {
            // The store key is the service name, a colon and the id, so restore can split it
            // again.
            hitList = new CacheEntryList(makeKey(id));
            this.svcCache.put(id, hitList);
        }

        // Create the cache entry
        CacheEntry ce = null;
        try {
            ce = new CacheEntry(input, output, this.TTLInMillis);

            // The counter starts at zero for each new entry.
            this.addInvokeCounter(ce.getId());
        } catch(NotPersistenceCapableException e) {

            JournalLogger.logDebugPlus(3,
                    9999, 16,
                    "Cache Entry not cacheable for " + e.getMessage());
            
            return;
        }

        // A new list is already loaded; an existing persisted one must be loaded before adding, or
        // release would overwrite the stored entries.
        hitList.access();

        // Add the cache entry to the list in the hash element indexed
        // by id
        hitList.add(ce);

        hitList.release();

        // Update the statistics to account for another cache entry
        // in the cache.
        Statistics.addCacheEntry(this.svc);

        JournalLogger.logDebugPlus(3,
                9999, 16,
                "Cache Insert id=" + id + " for " + this.svc);
    }

    /**
     * Get a string representation of the service cache element.
     * 
     * @return a String giving the value of this element.
     */
    public String toString() {
        return this.svc + " " + this.svcCache.toString();
    }

    private String makeKey(String id) {
        StringBuffer sb = new StringBuffer(this.svc.toString()).append(':')
                .append(id);
        return sb.toString();
    }

    public static String getKeySvc(String key) {
        // Splits at the last colon, so a service name that contains colons stays whole; an id that
        // contains a colon does not.
        int i = key.lastIndexOf(':');
        return key.substring(0, i);
    }

    private String getKeyId(String key) {
        int i = key.lastIndexOf(':');
        return key.substring(i + 1);
    }

    public void restore(String key, Values v) {
        // The key was made by makeKey, so its part after the last colon is the in-memory id.
        this.svcCache.put(this.getKeyId(key), new CacheEntryList(key, v));
    }

    public void sweepEntries() {
        // One service lookup is shared by every bucket in the sweep.
        BaseService se = Namespace.getService(this.svc);
        Enumeration ids = this.svcCache.keys();
        while (ids.hasMoreElements()) {
            // Hashtable enumerations do not fail on change, so sweepList may remove the current
            // key while this loops.
            sweepList(se, (String) ids.nextElement(), this.svcCache);
        }
    }

    public synchronized void sweepList(BaseService service, String id, Hashtable sc) {

        CacheEntryList h = (CacheEntryList) sc.get(id);
    	if (h == null){
    		return;
    	}
        
        int prefetches = 0;
        int expires = 0;
        CacheEntry ce = null;
        h.access();

        for (int i = 0; i < h.size(); i++) {
            ce = h.getAt(i);

            if (ce.isExpired()) {

                InvokeCounter invokeCounter = this.getInvokeCounter(ce.getId());

                if (this.prefetchThreshold >= 0
                        && ce.triggerPrefetch(this.prefetchThreshold,
                                invokeCounter.getInvokes())) {

                    // The input is cloned so the prefetch call cannot change the stored input key.
                    Values output = CacheManager.prefetchInvoke(service,
                            ce.getInput() != null ? (Values) ce.getInput()
                                    .clone() : null);

                    if (output != null) {

                        try {
                            ce.reset(output, this.TTLInMillis);
                        } catch(NotPersistenceCapableException e) {
                            JournalLogger.logDebugPlus(3,
                                    9999, 16,
                                    "[Cache Sweep] Entry not cacheable for id=" + id + " for " + this.svc + " and object " + e.getMessage());
                            // The old output is kept, and the entry stays in the list still
                            // expired, so the next sweep tries again.
                            continue;
                        }
                        
                        // The count restarts so the entry must again reach the threshold to be
                        // prefetched.
                        invokeCounter.setInvokes(0);

                        h.dirty();
                        
                        // Update the statistics
                        Statistics.prefetch(this.svc);

                        JournalLogger.logDebugPlus(
                                3,
                                9999, 16,
                                "[Cache Sweep] Reset id=" + id + " for "
                                        + this.svc);

                        continue;
                    } else
                        JournalLogger.logDebugPlus(
                                3,
                                9999, 16,
                                "[Cache Sweep] Failed to prefetch id=" + id
                                        + " for " + this.svc);
                }

                // Get rid of the expired entry in the list.
                h.removeAt(i);
                // The next entry moved into slot i, so check it again.
                i--;

                // Counters of removed entries are dropped so the map does not grow without bound.
                this.cacheEntryInvokes.remove(ce.getId());

                // Update the statistics
                Statistics.delCacheEntry(this.svc);

                JournalLogger.logDebugPlus(3,
                        9999, 16,
                        "[Cache Sweep] Remove CacheEntry id=" + id + " for "
                                + this.svc);
            }
        }

        if (h.size() == 0) {
            // Empty list so remove the hash entry
            this.svcCache.remove(id);

            // The list is taken out of the map before its stored copy is deleted, so get sees a
            // miss and not an empty reloaded list.
            h.delete();

            JournalLogger.logDebugPlus(3,
                    9999, 16,
                    "[Cache Sweep] Remove List for id=" + id + " for "
                            + this.svc);
        } else {
            h.release();
        }
    }
}
