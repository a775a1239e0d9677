/*
 * Runs jobs at their times. A scheduler thread waits on a lock until the head of the simple list,
 * which is kept sorted by next run, is due. It then takes that job off the list, hands it to the
 * thread pool and lets the job put itself back through reschedule. A second thread wakes every
 * scanComplexQInterval ms, starts calendar jobs from the complex list that match the current
 * minute and drops expired ones. Each list is a Vector guarded by its own monitor, and adding or
 * cancelling a job notifies the wait lock so the scheduler recomputes its sleep.
 */
package com.wm.util;

import java.util.Vector;

/**
 * The scheduler engine: a thread that starts each job of its simple list (kept in order of next
 * run) when it is due, in a thread of its pool, and then reschedules it; and a scan, every
 * scanComplexQInterval ms, of its complex (calendar) list for jobs due this minute.
 */
public class Cron implements Runnable
{
    protected Vector tasks = new Vector();
    protected Vector extTasks = new Vector();
    protected Thread current;
    /**
     * Volatile because the scheduler and scanner threads read it while shutdown and restart set it
     * from other threads.
     */
    protected volatile boolean running;
    protected boolean useComplexQ = true;
    /**
     * Also the scheduler's wait when the simple list is empty.
     */
    protected long scanComplexQInterval = 60000L;
    protected final Pool pool;

    /**
     * The scheduler thread waits here; wake() notifies it so that a newly added earlier job or a
     * cancel cuts the wait short.
     */
    private final Object wakeup = new Object();
    private Runnable scan;
    private Thread scanner;

    public Cron(int minThreads, int maxThreads, String name)
    {
        pool = new Pool(minThreads, maxThreads, name);
        running = true;
        // The scheduler thread starts before scan and scanner are assigned; restart later reads
        // scanner's name and state.
        current = new Thread(this, name);
        current.setDaemon(true);
        current.start();
        scan = new Runnable() {
            public void run() {
                while (running) {
                    try {
                        Thread.sleep(scanComplexQInterval);
                    } catch (InterruptedException e) {
                    }
                    // Checked again so that a shutdown during the sleep does not start one more
                    // scan.
                    if (running) {
                        try {
                            scanComplexQ();
                        } catch (Throwable t) {
                            // Catching Throwable keeps the scanner thread looping after a failing
                            // job check.
                            JournalLogger.logError(9998, 69, t);
                        }
                    }
                }
            }
        };
        scanner = new Thread(scan, name + " (complex)");
        scanner.setDaemon(true);
        scanner.start();
    }

    public void run()
    {
        while (running) {
            CronJob job = null;
            long sleep = 0;
            // Holding wakeup from reading the head until waiting means a wake() from an add cannot
            // fall between the two and be lost.
            synchronized (wakeup) {
                job = nextJob();
                if (job == null) {
                    sleep = scanComplexQInterval;
                } else {
                    // A next run 5000 ms ahead gives a 5 s wait; a time already past gives zero or
                    // less, so the job runs now.
                    sleep = job.getNextRun() - System.currentTimeMillis();
                }
                if (sleep > 0) {
                    try {
                        wakeup.wait(sleep);
                    } catch (InterruptedException e) {
                    }
                    // After any wait the head is read again, because adds and cancels may have
                    // changed it.
                    continue;
                }
            }
            synchronized (tasks) {
                // The job may have been cancelled or moved since it was read; removal matches by
                // id, and if it is gone this pass does nothing.
                if (!tasks.removeElement(job)) {
                    continue;
                }
            }
            // A job that is not runnable is skipped but still rescheduled, so a repeating job
            // keeps its place in the cycle.
            if (job.isRunnable()) {
                dispatch(job);
            }
            // Runs on this thread right after dispatch, without waiting for the job to finish.
            job.reschedule(this);
        }
    }

    /** The job due first, left on the list; null when the list is empty. */
    public CronJob nextJob()
    {
        synchronized (tasks) {
            return tasks.isEmpty() ? null : (CronJob) tasks.firstElement();
        }
    }

    /** Starts the job in a pool thread. */
    protected void dispatch(CronJob job)
    {
        pool.start(job);
    }

    public void scheduleTask(CronJob job)
    {
        // This is also why a cancelled job's reschedule call adds nothing back.
        if (job.isCancelled()) {
            return;
        }
        if (job instanceof CronJobExt) {
            scheduleComplexTask((CronJobExt) job);
        } else {
            addToSimpleTaskList(job);
        }
    }

    /** Puts the job on the simple list in order of next run. */
    protected void addToSimpleTaskList(CronJob job)
    {
        synchronized (tasks) {
            // Removing first means a job with the same id is never listed twice.
            tasks.removeElement(job);
            int i = 0;
            // With <= a job goes after others with the same time, so equal times keep the order
            // added: times 100, 200, 200 plus a new 200 gives index 3.
            while (i < tasks.size() && ((CronJob) tasks.elementAt(i)).getNextRun() <= job.getNextRun()) {
                i++;
            }
            tasks.insertElementAt(job, i);
        }
        // Lets the scheduler shorten its wait if this job is now first.
        wake();
    }

    protected void scheduleComplexTask(CronJobExt job)
    {
        if (!useComplexQ) {
            return;
        }
        synchronized (extTasks) {
            if (!extTasks.contains(job)) {
                extTasks.addElement(job);
            }
        }
    }

    /** Starts the complex jobs due now; drops those past their end. */
    public void scanComplexQ()
    {
        if (!useComplexQ) {
            return;
        }
        long now = System.currentTimeMillis();
        // A snapshot, so dispatching happens without holding extTasks.
        CronJobExt[] jobs = getExtTaskList();
        for (int i = 0; i < jobs.length; i++) {
            // shouldRun records the minute, so a second scan in the same minute does not start the
            // job again.
            if (jobs[i].isRunnable() && jobs[i].shouldRun(now)) {
                dispatch(jobs[i]);
            }
            if (jobs[i].isExpired()) {
                synchronized (extTasks) {
                    extTasks.removeElement(jobs[i]);
                }
            }
        }
    }

    /** The job is moved to its place for its (changed) next run. */
    public void updateTask(CronJob job)
    {
        interruptAndReschedule(job);
    }

    public void interruptAndReschedule(CronJob job)
    {
        if (job == null) {
            return;
        }
        boolean found;
        synchronized (tasks) {
            // Only a job already on the simple list is re-placed; one not found is left alone.
            found = tasks.removeElement(job);
        }
        if (found) {
            addToSimpleTaskList(job);
        }
    }

    public void cancelTask(CronJob job)
    {
        if (job == null) {
            return;
        }
        // The flag is set first, so a job the scheduler has already taken off the list is not
        // rescheduled by its own reschedule call.
        job.cancel();
        synchronized (tasks) {
            tasks.removeElement(job);
        }
        synchronized (extTasks) {
            extTasks.removeElement(job);
        }
        wake();
    }

    public void cancelAll()
    {
        synchronized (tasks) {
            for (int i = 0; i < tasks.size(); i++) {
                ((CronJob) tasks.elementAt(i)).cancel();
            }
            tasks.removeAllElements();
        }
        synchronized (extTasks) {
            for (int i = 0; i < extTasks.size(); i++) {
                ((CronJob) extTasks.elementAt(i)).cancel();
            }
            extTasks.removeAllElements();
        }
        wake();
    }

    public CronJob[] getTaskList()
    {
        synchronized (tasks) {
            CronJob[] a = new CronJob[tasks.size()];
            tasks.copyInto(a);
            return a;
        }
    }

    public CronJobExt[] getExtTaskList()
    {
        synchronized (extTasks) {
            CronJobExt[] a = new CronJobExt[extTasks.size()];
            extTasks.copyInto(a);
            return a;
        }
    }

    /** Starts the cron and complex-queue threads again if they have ended. */
    public void restart()
    {
        if (!running) {
            running = true;
            current = new Thread(this, current.getName());
            current.setDaemon(true);
            current.start();
            // The scanner may still be in its sleep; it is only replaced once it has ended.
            if (!scanner.isAlive()) {
                scanner = new Thread(scan, scanner.getName());
                scanner.setDaemon(true);
                scanner.start();
            }
        }
    }

    /** Stops the cron thread and the pool's idle threads; running jobs finish. */
    public void shutdown()
    {
        running = false;
        wake();
        // Idle workers exit; queued jobs are still taken and run first.
        pool.shutdown();
    }

    private void wake()
    {
        synchronized (wakeup) {
            wakeup.notifyAll();
        }
    }

    /**
     * The threads that run the jobs: at least min kept, at most max at once; a job that finds
     * all max threads busy waits for one.
     */
    public static class Pool
    {
        private final int min;
        private final int max;
        private final String name;
        private final Vector<Runnable> queue = new Vector<Runnable>();
        /**
         * threads counts started workers and busy those running a job; both are guarded by the
         * pool's monitor.
         */
        private int threads = 0;
        private int busy = 0;
        private boolean stopped = false;

        public Pool(int min, int max, String name)
        {
            // min is never negative and max is at least 1.
            this.min = Math.max(0, min);
            this.max = Math.max(1, max);
            this.name = name;
        }

        /** The number of threads running a job. */
        public synchronized int used()
        {
            return busy;
        }

        public synchronized void start(Runnable r)
        {
            queue.addElement(r);
            // A new thread starts when busy plus queued jobs exceed the threads started and max
            // allows it: threads 2, busy 2, one queued gives 3 > 2, so a third starts if max is at
            // least 3. Otherwise an idle waiter is notified, or the job waits in the queue.
            if (busy + queue.size() > threads && threads < max) {
                threads++;
                Thread t = new Thread(name + " #" + threads) {
                    public void run() {
                        work();
                    }
                };
                t.setDaemon(true);
                t.start();
            } else {
                notify();
            }
        }

        synchronized void shutdown()
        {
            stopped = true;
            notifyAll();
        }

        private void work()
        {
            while (true) {
                Runnable r;
                synchronized (this) {
                    while (queue.isEmpty() && !stopped) {
                        try {
                            wait(60000L);
                        } catch (InterruptedException e) {
                        }
                        // After an idle minute with nothing queued, a worker above min ends; at
                        // min it keeps waiting.
                        if (queue.isEmpty() && threads > min) {
                            break;
                        }
                    }
                    if (queue.isEmpty()) {
                        threads--;
                        return;
                    }
                    r = queue.remove(0);
                    busy++;
                }
                try {
                    r.run();
                } catch (Throwable t) {
                    JournalLogger.logError(9998, 69, t);
                } finally {
                    synchronized (this) {
                        // Done in finally so the count stays right even when the job throws.
                        busy--;
                    }
                }
            }
        }
    }
}
