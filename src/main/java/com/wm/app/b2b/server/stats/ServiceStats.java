package com.wm.app.b2b.server.stats;

import com.wm.lang.ns.NSName;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The statistics of one service: its runs (as EventStats, with the per-protocol figures), its
 * errors, transient errors and retries, and its result cache (hits, prefetches, entries).
 */
public class ServiceStats extends EventStats {

    private final long created;
    private final AtomicLong serviceErrors = new AtomicLong();
    private final AtomicLong transientErrors = new AtomicLong();
    private final AtomicLong retries = new AtomicLong();
    private final AtomicLong cacheHits = new AtomicLong();
    private final AtomicLong prefetches = new AtomicLong();
    private final AtomicLong cacheEntries = new AtomicLong();
    private volatile boolean cached;
    private volatile boolean prefetched;

    ServiceStats(NSName svc, long now) {
        super();
        setService(svc);
        created = now;
    }

    /**
     * A run ended; time is its duration, as the server's run statistics measured it.
     */
    public long end(long time) {
        endWithTime(time);
        return time;
    }

    public long getCreated() {
        return created;
    }

    public long getCulmulativeRunTime() {
        return getTotalTime();
    }

    public void addServiceError() {
        serviceErrors.incrementAndGet();
    }

    public long getNumServiceErrors() {
        return serviceErrors.get();
    }

    public void addTransientError() {
        transientErrors.incrementAndGet();
    }

    public long getNumTransientErrors() {
        return transientErrors.get();
    }

    public void addRetries() {
        retries.incrementAndGet();
    }

    public long getRetries() {
        return retries.get();
    }

    public void cacheHit() {
        cacheHits.incrementAndGet();
    }

    public void prefetch() {
        prefetches.incrementAndGet();
    }

    public void addCache() {
        cacheEntries.incrementAndGet();
    }

    public void delCache() {
        if (cacheEntries.get() > 0)
            cacheEntries.decrementAndGet();
    }

    public void clearCache() {
        cacheEntries.set(0);
    }

    public void setCached(boolean isCached) {
        cached = isCached;
    }

    public void setPrefetched(boolean isPrefetched) {
        prefetched = isPrefetched;
    }
}
