package com.wm.util.sync;

/**
 * A latch: while it is signaled every semWait passes at once; semReset closes it again. A new
 * latch is closed unless it is made signaled.
 */
public class LatchedSemaphore
{
    private boolean signaled;
    /** Counts the posts, so that a waiter woken by a post passes even if the latch was reset since. */
    private long posts;

    public LatchedSemaphore()
    {
        this(false);
    }

    public LatchedSemaphore(boolean signaled)
    {
        this.signaled = signaled;
    }

    public synchronized void semWait() throws InterruptedException
    {
        // A post followed by a reset before this thread runs still lets it pass, because posts has
        // changed.
        long seen = posts;
        while (!signaled && posts == seen)
            wait();
    }

    /**
     * Waits at most the given milliseconds (0 waits without limit); returns whether the latch is
     * signaled.
     */
    public synchronized boolean semWait(long millis) throws InterruptedException
    {
        if (millis <= 0)
        {
            semWait();
            return true;
        }
        long end = System.currentTimeMillis() + millis;
        long seen = posts;
        while (!signaled && posts == seen)
        {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                break;
            wait(left);
        }
        // Returns the current signal, not the post count, so a waiter whose post was reset by then
        // gets false.
        return signaled;
    }

    /**
     * Waits for the signal and closes the latch again, so one waiter passes per post.
     */
    public synchronized void semWaitReset() throws InterruptedException
    {
        // Checks only signaled, so a reset between the post and the wakeup keeps this waiter
        // waiting.
        while (!signaled)
            wait();
        signaled = false;
    }

    public synchronized void semPost()
    {
        signaled = true;
        posts++;
        // Wakes every waiter. The first semWaitReset caller to run closes the latch, and later
        // semWaitReset callers wait again.
        notifyAll();
    }

    public synchronized void semReset()
    {
        // No notify, since waiters only wait for a signal.
        signaled = false;
    }

    public synchronized boolean isSignaled()
    {
        return signaled;
    }

    public String toString()
    {
        return "LatchedSemaphore[" + (isSignaled() ? "signaled" : "reset") + "]";
    }
}
