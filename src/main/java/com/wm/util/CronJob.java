package com.wm.util;

import java.io.Serializable;

/**
 * A task the Cron runs: once at a time (repeat type ONCE), or from a first time on at an interval
 * (REPEAT). Jobs are the same job when they have the same id, also after being copied through a
 * store (the cluster keeps its queue in the repository), whatever their next run.
 */
public class CronJob implements Runnable, Serializable
{
    private static final long serialVersionUID = 1L;

    public static final int ONCE = -1;
    public static final int REPEAT = 0;

    private final String id;
    private final String name;
    private final Runnable task;
    private volatile long nextRun;
    private volatile long interval;
    private final int repeatType;
    private volatile boolean cancelled;
    /**
     * Not stored, so a copy read back from a store starts as not running.
     */
    private transient volatile boolean running;

    /** A job run once, at the time (ms; a time past means at once). */
    public CronJob(String name, Runnable task, long when)
    {
        this(com.wm.util.text.UUID.generate(), name, task, when, 0L, ONCE);
    }

    /** A job run at the time (ms; a time past means at once) and then every interval ms. */
    public CronJob(String name, Runnable task, long when, long interval)
    {
        // An interval of 0 or less makes a one-shot job.
        this(com.wm.util.text.UUID.generate(), name, task, when, interval, interval > 0 ? REPEAT : ONCE);
    }

    protected CronJob(String id, String name, Runnable task, long when, long interval, int repeatType)
    {
        this.id = id;
        this.name = name;
        this.task = task;
        this.nextRun = when;
        this.interval = interval;
        this.repeatType = repeatType;
    }

    /**
     * A job from its saved form ("id", "name", "task", "nextRun", "interval", "repeatType",
     * "cancelled"), for the cron that will run it.
     */
    public static CronJob create(Cron cron, Values v)
    {
        String id = v.getString("id");
        // A saved form with no id gets a new one, so it is a job distinct from every other.
        return new CronJob(id == null ? com.wm.util.text.UUID.generate() : id, v.getString("name"), (Runnable) v.get("task"),
                           v.getLong("nextRun"), v.getLong("interval"), v.getInt("repeatType", ONCE))
            .cancelled(v.getBoolean("cancelled"));
    }

    private CronJob cancelled(boolean c)
    {
        cancelled = c;
        return this;
    }

    public String getId()             { return id; }
    public String getName()           { return name; }
    public Runnable getTask()         { return task; }
    public long getNextRun()          { return nextRun; }
    public long getInterval()         { return interval; }
    public int getRepeatType()        { return repeatType; }
    public boolean isCancelled()      { return cancelled; }

    protected void setNextRun(long when)
    {
        nextRun = when;
    }

    /** The interval from the next run on. */
    public void setInterval(long interval)
    {
        this.interval = interval;
    }

    public void cancel()
    {
        cancelled = true;
    }

    /** Whether it may be started now: not cancelled, and not still running. */
    public boolean isRunnable()
    {
        // A job with no task is never started.
        return !cancelled && !running && task != null;
    }

    /**
     * After a run: a repeating job gets its next run one interval on (from now, if that time is
     * already past) and goes back on the cron's list; a one-shot job is done.
     */
    public void reschedule(Cron cron)
    {
        // An interval of 0 or less also ends a REPEAT job.
        if (cancelled || repeatType == ONCE || interval <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // E.g. nextRun 10:00:00, interval 60000, now 10:00:30 gives 10:01:00; with now 10:05:10,
        // runs missed are skipped and the next is 10:06:10.
        long next = nextRun + interval;
        nextRun = next > now ? next : now + interval;
        cron.scheduleTask(this);
    }

    /** Runs the task once (in a pool thread of the cron). */
    public void run()
    {
        running = true;
        try {
            task.run();
        } catch (Throwable t) {
            JournalLogger.logError(9998, 69, t);
        } finally {
            // Cleared also when the task fails, so later runs are not blocked.
            running = false;
        }
    }

    public boolean equals(Object o)
    {
        // Only the id counts, which the Vector searches of Cron rely on.
        return o instanceof CronJob && ((CronJob) o).id.equals(id);
    }

    public int hashCode()
    {
        return id.hashCode();
    }

    public String toString()
    {
        return name + " (next run " + new java.util.Date(nextRun) + (repeatType == ONCE ? ", once)" : ", every " + interval + " ms)");
    }
}
