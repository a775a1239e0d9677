package com.wm.util.synch;

/**
 * The latch under its older package name.
 */
public class LatchedSemaphore extends com.wm.util.sync.LatchedSemaphore
{
    public LatchedSemaphore()
    {
        super();
    }

    public LatchedSemaphore(boolean signaled)
    {
        super(signaled);
    }
}
