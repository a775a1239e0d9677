package com.wm.app.b2b.server.ldap;

/**
 * Makes the user caches of the LDAP user manager.
 */
public class PCacheFactory {

    private PCacheFactory() {
    }

    /**
     * Each call makes a new cache of its own. Nothing is shared between the caches.
     */
    public static PCache create(int capacity, long ttl) {
        return new PCache(capacity, ttl);
    }
}
