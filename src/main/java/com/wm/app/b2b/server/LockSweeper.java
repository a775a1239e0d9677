package com.wm.app.b2b.server;

import com.talrero.sc.distributedlocking.Lock;

import java.util.concurrent.Semaphore;

/**
 * Thread to clean up any locks that have exceeded their max duration.
 *
 */
class LockSweeper extends Thread
{
    /**
     * Three minutes expressed in milliseconds: 3 * 60 * 1000 = 180000.
     */
    private static final long DEFAULT_DURATION = 3 * 60 * 1000;
    /**
     * Pause between sweeps in seconds.
     */
    private static final int  DEFAULT_PAUSE    = 10;

    private boolean _active = false;
    private Semaphore _sem;
    private boolean cancelled = false;

    LockSweeper()
    {
        _sem = new Semaphore(0);
    }

    boolean isActive()
    {
        return _active;
    }

    /**
     * Blocks the sweeper thread until activate releases a permit.
     */
    private void deactivate()
    {
        _active = false;
        try
        {
            _sem.acquire();
        }
        catch (InterruptedException ie)
        {
            // Ignore
        }

    }

    void activate()
    {
        // If we don't release only when needed, the Semaphore may keep
        // growing.
        if (!_active)
            _sem.release();
    }

    void cancel()
    {
    	this.cancelled = true;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
    {
        try
        {
        	// cancel is only checked between sweeps, so a sleeping or blocked sweeper finishes
        	// that wait first.
        	while (!this.cancelled)
        	{
                _active = true;

                // Maximum lock duration in milliseconds
                long maxDuration = Long.getLong("watt.server.storage.lock.maxDuration", DEFAULT_DURATION);

                Lock[] locks = null;
                // If the duration is -1, deactivate
                if ( maxDuration > -1 )
                {
                    locks = DataStore._lockMgr.listLocks();

                    if ( locks.length > 0 )
                    {
                        for ( Lock lock : locks )
                        {
                            // Check the time stamp
                            long lockDuration = System.currentTimeMillis() - lock.getLockTime().getTime();
                            // Lock is older than now minus max duration defined in config
                            if ( lockDuration > maxDuration )
                            {
                                DataStore._lockMgr.releaseLock(lock);
                            }
                        }
                    }
                }

                // If we have nothing to do, deactivate the sweeper.
                if ( (maxDuration <= -1) || (locks.length == 0) )
                {
                    deactivate();
                    continue;
                }

                int pause = Integer.getInteger("watt.server.storage.lock.sweepInterval", DEFAULT_PAUSE);
                // Values below one second fall back to ten seconds, so the loop never spins.
                if ( pause < 1 )
                {
                    pause = DEFAULT_PAUSE;
                }

                Thread.sleep(pause * 1000);
        	}
        }
        catch ( Exception e )
        {
            // No need to report InterruptedExceptions.
            if (!(e instanceof InterruptedException))
                AuditLogManager.errorLog(e);

            // Just in case we allow the sweeper to die
            DataStore._lockSweeper = null;
        }
    }
}
