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

    public synchronized void barrierWait() throws InterruptedException
    {
        long myRound = round;
        if (++arrived >= parties)
        {
            arrived = 0;
            round++;
            notifyAll();
            return;
        }
        while (myRound == round)
            wait();
    }
}
