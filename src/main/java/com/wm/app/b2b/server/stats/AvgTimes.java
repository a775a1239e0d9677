package com.wm.app.b2b.server.stats;

import com.wm.util.FIFO;

/* Keeps a rolling sum of values over the last minute; update() evicts older entries. */
public class AvgTimes {
    /**
     * Shared by every AvgTimes instance, so all rolling windows draw from one pool.
     */
    static EntryPool pool = new EntryPool(); // 6000 by default
    FIFO entries = new FIFO();
    long sum;

    /**
     * Entries must be pushed in non-decreasing time order, because update() stops evicting at the
     * first entry that is still fresh.
     */
    public synchronized void put(long now, long value) {
        entries.push(pool.getFree(now, value));
        sum += value;
    }

    /**
     * Drops entries more than 60000 ms older than now. An entry exactly 60000 ms old is kept. Each
     * evicted entry is subtracted from sum and returned to the pool.
     */
    public synchronized void update(long now) {
        // evict old
        for (AvgEntry mark = (AvgEntry)entries.peek(); 
             mark != null && now - mark.time > 60000L; 
             mark = (AvgEntry)entries.peek())
        {
            sum -= mark.value;
            ((AvgEntry)entries.pop()).poolReturn();
        }
    }

    /**
     * Integer mean of the values still held, truncated toward zero; 0 when empty. For example, a
     * sum of 250 over 3 entries gives 83.
     */
    public synchronized long average() {
        if (entries.empty()) return 0L;
        return sum / entries.size();
    }

    public synchronized int size() {
        return entries.size();
    }
}
