/*
 * Tracks one item's start and end activity with lifetime counters and three rolling windows: call
 * durations, gaps between starts and gaps between ends. Callers pair start() with end(start), and
 * they call checkpoint(now) before reading frame values, because entries older than one minute
 * leave a window only when its update runs. The class has no locking of its own.
 */
package com.wm.app.b2b.server.stats;

// not synchronized
public class ItemStat
{
    int current = 0, max = 0, total = 0;
    long cumulative = 0L;
    long lastStart, lastEnd;

    AvgTimes time = new AvgTimes();
    AvgTimes start = new AvgTimes();
    AvgTimes end = new AvgTimes();

    public ItemStat(long now) {
        lastStart = now;
        lastEnd = now;
    }

    public long start() {
        long now = System.currentTimeMillis();
        total++;
        current++;
        max = Math.max(current, max);
        // Records the gap since the previous start; for example, starts at 1000 and 1400 store
        // 400.
        start.put(now, now - lastStart);
        lastStart = now;
        return now;
    }

    public long end(long start) {
        long now = System.currentTimeMillis();
        current--;
        long dur = now - start;
        cumulative += dur;
        time.put(now, dur);
        end.put(now, now - lastEnd);
        lastEnd = now;
        return dur;
    }

    public int current() {
        return current;
    }

    public int maxConcurrent() {
        return max;
    }

    public long lifeTotal() {
        return total;
    }

    public long lifeAverage() {
        if (total == 0)
            return 0L;
        return cumulative / total;
    }

    public void checkpoint(long now) {
        time.update(now);
        start.update(now);
        end.update(now);
    }

    public long frameAverage() {
        return time.average();
    }

    public long frameStarts() {
        return start.size();
    }

    public long frameEnds() {
        return end.size();
    }
}
