package com.wm.app.b2b.server.ostore;

import com.wm.util.Values;

import java.util.Hashtable;

/** 
 * Public interface to manage cache for a service
 * <p>
 * Implementations of this interface may or may not be persistent.
 * See the implementation documentation for persistence information. 
 * <p>
 * The services caching handler expects instances implementing this
 * interface to implement the {@link java.lang.Object#toString} method
 * to return a unique key for that instance.
 */
public interface ServiceCache {
    // Returns whether service caching is enabled
    boolean isEnabled();

    // Sets whether service caching is enabled
    void setEnabled(boolean flag);

    // Returns the Time-To-Live in millisecs.
    // NOTE: An implementation should convert stored TTL from 
    // minutes to the returned value in millisecs.
    long getTTL();

    // Sets the Time-To-Live in minutes
    void setTTL(int minutes);

    // Returns the Prefetch threshold
    int getPrefetchThreshold();

    // Sets the Prefetch threshold
    void setPrefetchThreshold(int threshold);

    // Retrieves an existing output Values using the specified key,    
    // or <b><code>null</code></b> if none found.
    Values get(String key, Values args);

    // Updates the cached entry with the specified key and service output.    
    void put(String key, Values args, Values out);

    // Removes all cache entries for this service.
    void clearEntries();

    // Removes all expired entries for this service.
    void sweepEntries();

    // Returns the service name as a String.
    // NOTE: This method is required to return a unique string
    // used by the handler of this implementation.
    String toString();

    /*
     * Sets the parameters on the cache for Service input model,
     * This feature provided as a list of input mapper for service 
     * in hashtable format
     * 
     * Key   : Name for each service input field
     * Value : Key for string formated regexp
     * @param Hashtable 
     */
    void setServiceInputModel(Hashtable input);

    /*
     * Get the parameters on the cache for Service input model,
     * This feature provided as a list of input mapper for service 
     * in hashtable format
     * 
     * Key   : Name for each service input field
     * Value : Key for string formated regexp
     * @return Hashtable
     */
    Hashtable getServiceInputModel();
}
