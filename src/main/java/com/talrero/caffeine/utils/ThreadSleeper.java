package com.talrero.caffeine.utils;

/**
 * Used to prevent a thread running faster then a specified delay.
 * A new ThreadSleeper is constructed and reset is called before the
 * work begins. After the work is complete delay() is called. If
 * the thread has already been running for a longer period of time
 * than specified it will return with no delay.
 */
public class ThreadSleeper {

    private long gEndTime;
    private int gDelay;

    public ThreadSleeper(int minDelay) {
        gDelay = minDelay;
        reset();
    }

    public void reset() {
        // The deadline is measured from this call, so call it right before the work starts.
        gEndTime = System.currentTimeMillis() + gDelay;
    }

    public void delay() {
        // If the work took longer than the delay, this is zero or negative and delay() returns at
        // once.
        long delayTime = gEndTime - System.currentTimeMillis();

        if (delayTime > 0) {
            try {
                // An interrupt ends the wait early and is swallowed, so the thread's interrupt
                // status is cleared.
                Thread.sleep(delayTime);
            } catch (InterruptedException x) {
            }
        }
    }
}
