package com.wm.util.sync;

/**
 * A counting semaphore: semWait takes one signal, waiting while there is none; semPost gives one
 * back. The count may be moved by more than one, and below zero, with semIncrBy and semDecrBy.
 */
public class CountingSemaphore
{
    private int count;

    public CountingSemaphore()
    {
        this(0);
    }

    public CountingSemaphore(int count)
    {
        this.count = count;
    }

    public synchronized void semWait() throws InterruptedException
    {
        // After semDecrBy the count may be negative, and then several posts are needed before a
        // wait passes.
        while (count <= 0)
            wait();
        count--;
    }

    /**
     * Waits at most the given milliseconds for a signal (0 waits without limit); returns false
     * when none came.
     */
    public synchronized boolean semWait(long millis) throws InterruptedException
    {
        if (millis <= 0)
        {
            semWait();
            return true;
        }
        // The deadline is fixed once, so spurious wakeups do not lengthen the wait.
        long end = System.currentTimeMillis() + millis;
        while (count <= 0)
        {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return false;
            wait(left);
        }
        count--;
        return true;
    }

    public synchronized void semPost()
    {
        count++;
        // One signal frees at most one waiter.
        notify();
    }

    public synchronized void semIncrBy(int n)
    {
        count += n;
        // n signals may free up to n waiters; the rest find the count used up and wait again.
        notifyAll();
    }

    public synchronized void semDecrBy(int n)
    {
        // No notify, because lowering the count frees nobody.
        count -= n;
    }

    public synchronized int getSignalCount()
    {
        return count;
    }

    public String toString()
    {
        return "CountingSemaphore[" + getSignalCount() + "]";
    }
}
