package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.Cron;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;

/**
 * The server's scheduler for its own recurring and one-time tasks (key checks, log recycling,
 * session sweeps, statistics...): one Cron, whose jobs run in a pool of between
 * watt.server.cronMinThreads and watt.server.cronMaxThreads threads. A task's time is absolute
 * (milliseconds); a time already past, such as 0, runs it at once.
 */
public class Scheduler
{
    private static Cron gCron;

    /** Starts the scheduler; a scheduler already running stays as it is. */
    public static synchronized void init()
    {
        if (gCron == null) {
            // Settings that are not numbers fall back to the defaults.
            int min = intSetting("watt.server.cronMinThreads", 2);
            int max = intSetting("watt.server.cronMaxThreads", 5);
            // A max below the min is raised to it: min 4, max 3 gives a pool of exactly 4 threads.
            gCron = new Cron(min, Math.max(min, max), "Scheduler");
        }
    }

    private static synchronized Cron cron()
    {
        // Scheduling before init, or after shutdown, starts a new scheduler.
        init();
        return gCron;
    }

    /** Runs the task once at the time. */
    public static CronJob scheduleTask(String name, Runnable task, long when)
    {
        CronJob job = new CronJob(name, task, when);
        scheduleTask(job);
        return job;
    }

    /** Runs the task at the time and then every interval milliseconds. */
    public static CronJob scheduleTask(String name, Runnable task, long when, long interval)
    {
        CronJob job = new CronJob(name, task, when, interval);
        scheduleTask(job);
        return job;
    }

    public static void scheduleTask(CronJob job)
    {
        cron().scheduleTask(job);
        JournalLogger.logDebugPlus(3, 1, 69, job.getName());
    }

    public static void cancelTask(CronJob job)
    {
        // A null job is ignored.
        if (job == null) {
            return;
        }
        cron().cancelTask(job);
        JournalLogger.logDebugPlus(3, 2, 69, job.getName());
    }

    /** The tasks waiting for their next run. */
    public static CronJob[] getTaskList()
    {
        return cron().getTaskList();
    }

    /** Cancels every task and stops the scheduler; tasks running now finish. */
    public static synchronized void shutdown()
    {
        if (gCron != null) {
            // Cancelling first keeps queued tasks from starting while the scheduler stops.
            gCron.cancelAll();
            gCron.shutdown();
            gCron = null;
        }
    }

    private static int intSetting(String key, int dflt)
    {
        try {
            // Surrounding spaces in the setting are ignored.
            return Integer.parseInt(Config.getProperty(String.valueOf(dflt), key).trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
