package com.wm.app.b2b.server;

/**
 * Helper class for CachedHash. Each entry has a TTL interval that is
 * reset whenever the entry is referenced again.
 *
 * NOTE: Do not persist this class as the persisted time will not be valid.
 */
class CachedEntry {
    Object gVal;
    long gExpires;

    public CachedEntry() { 
    }

    public CachedEntry( long ttl ) {
        this(null, ttl );
    }

    public CachedEntry( Object aVal ) {
        this(aVal, CachedHash.DEF_INTERVAL);
    }

    public CachedEntry( Object aVal, long ttl ) {
        gVal = aVal;
        reset(ttl);
    }

    public boolean isExpired() {
        // gExpires is an absolute time. The no-arg constructor leaves it at 0, so such an entry
        // counts as expired at once.
        return gExpires < System.currentTimeMillis();
    }

    public Object getValue() {
        return gVal;
    }

    public void setValue(Object aObj) {
        gVal = aObj;
    }

    public void reset(long ttl) {
        // Each reset extends life from now. For example, ttl 600000 set at time t expires after
        // t+600000.
        gExpires = System.currentTimeMillis() + ttl;
    }
}
