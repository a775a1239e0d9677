/*
 * Counts and times service invocations in atomic fields, so one instance can be updated from
 * several threads without locks. A caller pairs start() with end(start), or startNoTime() with
 * endWithTime(time). Both ending methods bump the totals and, through updateStats, the
 * per-protocol arrays indexed 0 to 6. totalTime can be cleared by reset() and feeds
 * getAverageTime(), while cumulativeTime is only ever added to and feeds getTotalTime().
 */
package com.wm.app.b2b.server.stats;

import com.wm.app.b2b.server.InvokeState;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/** 
 * Used by service calls for performance and statistical reporting.
 */
public class EventStats {
    NSName svcName;
    AtomicBoolean reportFirstSoapInvoke = new AtomicBoolean(false);
    private AtomicInteger running, started, ended, maxRunning;
    private AtomicLong totalTime, cumulativeTime, totalEvents, lastEvent;
    /**
     * Seven slots, one per protocol ID from 0 to 6; slot 6 also receives calls that arrived with
     * an incoming message envelope.
     */
    private AtomicLongArray perProtEvents = new AtomicLongArray(7);
    private AtomicLongArray perProtEventDuration = new AtomicLongArray(7);

    EventStats() {
        svcName = null;
        running = new AtomicInteger();
        started = new AtomicInteger();
        ended = new AtomicInteger();
        maxRunning = new AtomicInteger();
        totalTime = new AtomicLong();
        cumulativeTime = new AtomicLong();
        totalEvents = new AtomicLong();
        lastEvent = new AtomicLong();
    }

    /**
     * Until this is called svcName stays null, and while it is null updateStats records nothing
     * per protocol.
     */
    void setService(NSName svc) { svcName = svc; }    

    public long start() {
        running.incrementAndGet();
        started.incrementAndGet();
        // Raises the peak to the running count read just after this increment.
        maxRunning.set(Math.max(running.get(), maxRunning.get()));
        return System.currentTimeMillis(); 
    }

    public long end(long start) {
        running.decrementAndGet();
        ended.incrementAndGet();
        totalEvents.incrementAndGet();
        lastEvent.set(System.currentTimeMillis());
        // Elapsed milliseconds since the value start() returned; for example, start 1000 and a
        // clock of 1250 yield 250.
        long time = lastEvent.get() - start;
        totalTime.addAndGet(time);
        cumulativeTime.addAndGet(time);
        updateStats(time);
        return time;
    }

    /* Records per-protocol counts and durations for top-level invocations only. */
    void updateStats(long time) {

        if (svcName == null)
            return;

        InvokeState currentState = InvokeState.getCurrentState();

        if (currentState != null) {
            Stack callstack = currentState.getCallStack();
            // Only calls whose call stack holds at most two entries are counted, so services
            // invoked deeper in the stack add nothing to the per-protocol totals.
            if (callstack.size() > 2)
                return;
            // A non-null incoming envelope sends the call to slot 6 whatever its protocol ID.
            if (currentState.getIncomingMsgEnvelope() != null) {
                perProtEvents.incrementAndGet(6);
                perProtEventDuration.addAndGet(6, time);
            } else {
                // protId is used directly as the array index and must lie in 0 to 6, since
                // AtomicLongArray throws IndexOutOfBoundsException for other indices.
                int protId = currentState.getProtocolID();
                perProtEvents.incrementAndGet(protId);
                perProtEventDuration.addAndGet(protId, time);
                // The first protocol-3 call logs one debug message naming the service; the flag
                // stops later calls from logging it again.
                if (currentState.getProtocolID() == 3 &&
                    !reportFirstSoapInvoke.get()) {
                    JournalLogger.logDebugPlus( 1, 1, 109, svcName );
                    reportFirstSoapInvoke.set(true);
                }
            }
        }
    }

    public long getPerProtocolCulmulativeRunTime(int protocolID) {
        // IDs outside 0 to 6 return 0 instead of reaching the array.
        if (protocolID < 0 || protocolID > 6)
            return 0;
        return perProtEventDuration.get(protocolID);
    }

    public long getPerProtocolNumInvokes(int protocolID) {
        if (protocolID < 0 || protocolID > 6)
            return 0;
        return perProtEvents.get(protocolID);
    }

    public long getAverageTime() {
        int end = ended.get();
        if (end == 0)
            return 0L;
        // Divides the resettable total by the ended count; for example, a total of 900 over 3
        // ended calls gives 300.
        return totalTime.get() / end;
    }

    public long getTotalTime() {
        return cumulativeTime.get();
    }

    /**
     * Clears only started, ended and totalTime; running, maxRunning, totalEvents, lastEvent,
     * cumulativeTime and the per-protocol arrays keep their values.
     */
    public void reset() {
        started.set(0);
        ended.set(0);
        totalTime.set(0);
    }

    public long getRunning() {
        return running.get();
    }

    public long getMaxRunning() {
        return maxRunning.get();
    }

    public long getStarted() {
        return started.get();
    }

    public long getEnded() {
        return ended.get();
    }

    public long getTotalEvents() {
        return totalEvents.get();
    }

    public long getLastEvent() {
        return lastEvent.get();
    }

    /**
     * Counts like start() but returns no timestamp; pair it with endWithTime, passing a duration
     * measured elsewhere.
     */
    public void startNoTime() {
        running.incrementAndGet();
        started.incrementAndGet();
        maxRunning.set(Math.max(running.get(), maxRunning.get()));
    }

    public void endWithTime(long time) {
        running.decrementAndGet();
        ended.incrementAndGet();
        totalEvents.incrementAndGet();
        lastEvent.set(System.currentTimeMillis());
        totalTime.addAndGet(time);
        cumulativeTime.addAndGet(time);
        updateStats(time);
    }

    /**
     * Subtracts the argument from running and adds it to totalTime, and increments totalEvents but
     * not ended; it skips cumulativeTime and updateStats.
     */
    public void batchEndWithTime(int time) {
        running.addAndGet(-time);
        totalEvents.incrementAndGet();
        lastEvent.set(System.currentTimeMillis());
        totalTime.addAndGet(time);
    }
}
