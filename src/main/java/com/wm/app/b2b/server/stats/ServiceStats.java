package com.wm.app.b2b.server.stats;

import com.wm.lang.ns.NSName;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The statistics of one service: its runs (with the per-protocol figures), the hits of its
 * result cache, its cache entries (running: held now; ended: expired or removed), its prefetches,
 * and its errors, transient errors and retries.
 */
public class ServiceStats {

    NSName svc;
    EventStats run = new EventStats();
    EventStats cacheHit = new EventStats();
    EventStats cache = new EventStats();
    EventStats prefetch = new EventStats();

    /**
     * The creation time is set by the caller and is never reset.
     */
    private final long created;
    /**
     * Atomic counters let concurrent runs count without locks. reset() leaves these, the cache
     * figures and the prefetch figures untouched.
     */
    private final AtomicLong serviceErrors = new AtomicLong();
    private final AtomicLong transientErrors = new AtomicLong();
    private final AtomicLong retries = new AtomicLong();
    private volatile boolean cached;
    private volatile boolean prefetched;

    ServiceStats(NSName svc, long now) {
        this.svc = svc;
        run.setService(svc);
        created = now;
    }

    public void start() {
        // Counts a run as running without timing it; its duration comes at end().
        run.startNoTime();
    }

    /**
     * A run ended; time is its duration, as the server's run statistics measured it.
     */
    public void end(long time) {
        run.endWithTime(time);
    }

    /** Clears the figures of the interval that ended. */
    public void reset() {
        run.reset();
    }

    public long getCreated() {
        return created;
    }

    public long getCulmulativeRunTime() {
        return run.getTotalTime();
    }

    public long getPerProtocolCulmulativeRunTime(int protocolId) {
        return run.getPerProtocolCulmulativeRunTime(protocolId);
    }

    public long getPerProtocolNumInvokes(int protocolId) {
        return run.getPerProtocolNumInvokes(protocolId);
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
        // A hit is counted as an instant event: it starts and ends at once with zero time.
        cacheHit.startNoTime();
        cacheHit.endWithTime(0);
    }

    public void prefetch() {
        prefetch.startNoTime();
        prefetch.endWithTime(0);
    }

    /** An entry was put in the result cache. */
    public void addCache() {
        // Entries held now are the running count; delCache moves one to ended.
        cache.startNoTime();
    }

    /** An entry left the result cache. */
    public void delCache() {
        cache.endWithTime(0);
    }

    /** Every entry left the result cache. */
    public void clearCache() {
        // Ends as many entries as are held now, in one batch.
        cache.batchEndWithTime((int) cache.getRunning());
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean isCached) {
        cached = isCached;
    }

    public boolean isPrefetched() {
        return prefetched;
    }

    public void setPrefetched(boolean isPrefetched) {
        prefetched = isPrefetched;
    }
}
