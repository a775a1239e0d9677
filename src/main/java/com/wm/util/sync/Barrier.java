package com.wm.util.sync;

/**
 * A meeting point for a fixed number of threads: each waits until all have arrived, then all go
 * on and the barrier is ready for the next round.
 */
public class Barrier
{
    private final int parties;
    private int arrived;
    private long round;

    public Barrier(int parties)
    {
        this.parties = parties;
    }

    /** An interrupt ends the wait early, with the thread's interrupt flag set again. */
    public synchronized void barrierWait()
    {
        // The wait is on the round, not on arrived, because the last arrival resets arrived at
        // once for the next round.
        long myRound = round;
        // With parties at 0 or 1, no thread ever waits.
        if (++arrived >= parties)
        {
            arrived = 0;
            round++;
            notifyAll();
            return;
        }
        try
        {
            while (myRound == round)
                wait();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
