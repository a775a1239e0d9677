package com.wm.app.repov4.util;

/**
 * A mutex held for a transaction context: the context that holds it may take it again, any other
 * waits until it is free.
 */
public class RepoMutex
{
    private RepoTxContext _owner = null;
    private int _holds = 0;

    public synchronized void lock(RepoTxContext tc)
    {
        boolean interrupted = false;
        // Re-entry is decided by equals, so two equal contexts count as one owner and share the
        // hold count.
        while (_owner != null && !_owner.equals(tc))
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // An interrupt does not end the wait. The flag is set again once the mutex is
                // held, so the caller still sees it.
                interrupted = true;
            }
        }
        _owner = tc;
        // Each lock needs a matching unlock. For example, after two locks by one context, the
        // mutex becomes free only at the second unlock.
        _holds++;
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    /**
     * A context that does not hold the mutex leaves it as it is.
     */
    public synchronized void unlock(RepoTxContext tc)
    {
        if (_owner == null || !_owner.equals(tc))
            return;
        if (--_holds == 0)
        {
            _owner = null;
            // All waiters wake and recheck the owner. Any of them may take the mutex next.
            notifyAll();
        }
    }

    public synchronized boolean isLocked()
    {
        return _owner != null;
    }
}
