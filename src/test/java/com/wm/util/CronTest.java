/*
 * Runs jobs on a live Cron and checks by timing that a repeating job keeps running until it is
 * cancelled, while a job set for one moment runs once and then leaves the task list. Counters
 * shared through AtomicInteger are read from the test thread while the jobs run on Cron's threads.
 */
package com.wm.util;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CronTest
{
    private static Runnable counter(final AtomicInteger n)
    {
        return new Runnable() {
            public void run() {
                n.incrementAndGet();
            }
        };
    }

    @Test
    public void repeatingJobsRunUntilCancelledAndOneShotJobsOnce() throws Exception
    {
        Cron cron = new Cron(1, 2, "test cron");
        try {
            AtomicInteger repeats = new AtomicInteger();
            AtomicInteger once = new AtomicInteger();
            // A start of 0 with an interval of 50 ms makes the job repeat, so 400 ms leaves room
            // for at least three runs.
            CronJob rep = new CronJob("rep", counter(repeats), 0, 50);
            // The start time is absolute, 30 ms from now, and no interval is given.
            CronJob one = new CronJob("one", counter(once), System.currentTimeMillis() + 30);
            cron.scheduleTask(rep);
            cron.scheduleTask(one);
            Thread.sleep(400);
            assertTrue("ran " + repeats.get(), repeats.get() >= 3);
            assertEquals(1, once.get());
            assertFalse(Arrays.asList(cron.getTaskList()).contains(one));   // the one-shot job is done

            cron.cancelTask(rep);
            // The pause lets any run already under way finish before the baseline count is taken.
            Thread.sleep(100);
            int after = repeats.get();
            Thread.sleep(200);
            assertEquals(after, repeats.get());
            assertFalse(Arrays.asList(cron.getTaskList()).contains(rep));
        } finally {
            // The shutdown sits in finally so that Cron's threads stop even when an assertion
            // fails.
            cron.shutdown();
        }
    }
}
