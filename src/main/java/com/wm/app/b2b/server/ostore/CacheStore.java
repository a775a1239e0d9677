package com.wm.app.b2b.server.ostore;

import java.util.Enumeration;

/**
 * These methods are not thread-safe. It is up to the specific CacheStores to decide how
 * best to provide thread safety.
 *
 */
public interface CacheStore {
    /**
     * True means entry lists are written to and reloaded from backing storage between accesses.
     */
    boolean isPersistent();
    void put(String name, Object o);
    Object remove(Object key);
    Object getForRead(String name) throws OStoreException;
    Object getForUpdate(String name) throws OStoreException;
    void release();
    void commit();
    void gc();
    void shutdown();
    void checkCapacity();
    Enumeration elements();
    Enumeration keys();
}
