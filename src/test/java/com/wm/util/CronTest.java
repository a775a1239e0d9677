package com.wm.util;

import static org.junit.Assert.*;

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
            CronJob rep = new CronJob("rep", counter(repeats), 0, 50);
            CronJob one = new CronJob("one", counter(once), System.currentTimeMillis() + 30);
            cron.scheduleTask(rep);
            cron.scheduleTask(one);
            assertEquals(2, cron.getTaskList().length);
            Thread.sleep(400);
            assertTrue("ran " + repeats.get(), repeats.get() >= 3);
            assertEquals(1, once.get());
            assertEquals(1, cron.getTaskList().length);     // the one-shot job is done

            cron.cancelTask(rep);
            Thread.sleep(100);
            int after = repeats.get();
            Thread.sleep(200);
            assertEquals(after, repeats.get());
            assertEquals(0, cron.getTaskList().length);
        } finally {
            cron.shutdown();
        }
    }
}
