package com.wm.app.b2b.server.ostore;

import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.IOException;
import java.rmi.server.UID;

/**
 * This class defines objects that are value pairs (in/out) used for service
 * caching. The input side of the pair is a key which may or may not be a
 * partial key. This partial key concept is currently defined in a server wide
 * way but can be extended to be specific to the service. The output side of the
 * pair is the value.
 */

public class CacheEntry {

    /* The in/out values of cached data. */
    private Values in, out;
    /* Time when the in/out values were loaded into cache. */
    private long loadTime;
    /* Time when the in/out pair expires based on TTL. */
    private long expireTime;
    /* An id identifying this values of the cached data. */
    private String id;
    /* Keys for Values object persistence */
    private static final String CE_IN = "in";
    /**
     * These key names are the persisted form read by setValues; changing one makes previously
     * stored entries unreadable.
     */
    private static final String CE_OUT = "out";
    private static final String CE_LOADED = "loadTime";
    private static final String CE_EXPIRES = "expireTime";
    private static final String CE_ID = "id";

    /**
     * Constructs a cache entry from its persisted Values form.
     * 
     * @param v -
     *            Values holding the persisted fields of the entry.
     */
    public CacheEntry(Values v) {
        // The persisted form is taken as is, so the entry keeps the id, load time and expiry it
        // was saved with.
        this.setValues(v);
    }

    /**
     * Constructs a pair of values to load into the cache. Sets the internal in
     * and out values, creates an in/out ID and calculates the expiration time.
     * This constructor calls reset for the work.
     * 
     * @param input -
     *            Input side of the value pair to cache.
     * @param output -
     *            Output side of the value pair to cache.
     * @param ms -
     *            length of time in milliseconds to cache the value
     */
    public CacheEntry(Values input, Values output, long ms) throws NotPersistenceCapableException {
        // Only the output is deep cloned; the input is held by reference, so a caller that later
        // changes it changes the cache key.
        this.in = input;
        // A fresh unique id per entry lets FileCache key its per-entry invoke counter even when
        // several entries share one lookup id.
        this.id = new UID().toString();
        this.reset(output, ms);
    }

    /**
     * Return the identifiers of this in/out pair.
     * 
     * @return a String which identifies this CacheEntry
     */
    public String getId() {
        return this.id;
    }

    /**
     * Sets the internal out values to be cached and calculates the
     * expiration time relative to when this method is called.
     * 
     * @param output -
     *            Output side of the value pair to cache.
     * @param ms -
     *            length of time in milliseconds to cache the value
     * @throws NotPersistenceCapableException if the output cannot be deep cloned
     */
    public void reset(Values output, long ms) throws NotPersistenceCapableException {
        try {
            // store copy of output values to be cached
            this.out= (Values) IDataUtil.deepClone(output);
        } catch(IOException ioe) {
            // Wrapping the failure lets callers skip an uncacheable output without treating it as
            // an I/O error.
            throw new NotPersistenceCapableException("Error in deep clone.");
        }
        // Expiry is measured from this call, so a prefetch reset gives the entry a full new TTL,
        // e.g. load at 1000 with ms 900000 expires at 901000.
        this.loadTime = System.currentTimeMillis();
        // set the expiration time for this in/out pair
        this.expireTime = this.loadTime + ms;
    }

    /**
     * Get the cached input values
     * 
     * @return Cached input values.
     */
    public Values getInput() {
        return this.in;
    }

    /**
     * Get the cached output values
     * 
     * @return Cached output values.
     */
    public Values getOutput() {
        return this.out;
    }

    /**
     * Compare the cached input values with the given ones.
     * 
     * @param Values
     *            to be compared to see if an in/out pair match.
     * @return true if the cached input equals input and false if not.
     */
    public boolean equals(Values input) {
        // This overloads rather than overrides Object.equals, so hash-based collections never call
        // it.
        return IDataUtil.equals(this.in, input);
    }

    /**
     * Check to see if this cache entry is expired.
     * 
     * @return true if the in out pair has expired and false if it has not.
     */

    public boolean isExpired() {
        // An entry is expired at exactly its expire time, not only after it.
        if(System.currentTimeMillis() >= this.expireTime)
            return true;
        return false;
    }

    /**
     * Check if a prefetch is required to occur
     * 
     * @param int
     *            threshold value such that -1 < threshold < no limit
     * @param long
     *            invokes which matches invoked count assuming that this value is
     *            incremented with each cache hit
     * @return true if a prefetch needs to occur and false if not
     */

    public boolean triggerPrefetch(int threshhold, long invokes) {

        // A threshold of 0 triggers on any expired entry, even one never hit; FileCache only calls
        // this when the threshold is not negative.
        if(invokes >= threshhold)
            return true;

        return false;
    }

    /**
     * Get a string representation of the in/out pair.
     * 
     * @return a String giving the mapping of the in, out pair
     */
    public String toString() {
        // A null side is left out, so an entry with neither side prints as an empty string.
        StringBuffer sb = new StringBuffer();
        if (in != null) {
            sb.append("in=").append(in);
        }
        if (out != null) {
            sb.append(" out=").append(out);
        }
        return sb.toString();
    }

    public Values getValues() {
        // Times are stored as strings, and setValues reads them back with getLong.
        Object[][]o = {{CE_IN, this.in}, {CE_OUT, this.out}, {CE_LOADED, Long.toString(this.loadTime)},
                                              {CE_EXPIRES, Long.toString(this.expireTime)}, {CE_ID, this.id}};
        return new Values(o);
    }

    public void setValues(Values v) {
        // Counterpart of getValues; the keys must match those written there.
        this.in  = v.getValues(CE_IN);
        this.out = v.getValues(CE_OUT);
        this.loadTime = v.getLong(CE_LOADED);
        this.expireTime = v.getLong(CE_EXPIRES);
        this.id = v.getString(CE_ID);
    }
}
