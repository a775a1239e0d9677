package com.wm.util.pool;

/**
 * A thread of a ThreadPool: it runs each target given to runTarget and then goes back to its pool
 * to wait for the next one.
 */
public class PooledThread extends Thread
{
    protected ThreadPool pool;
    private Runnable target;
    private boolean done;
    private Thread worker;

    public PooledThread(ThreadPool pool, String name)
    {
        super(name);
        this.pool = pool;
        // Daemon, so idle threads waiting for work do not keep the JVM running.
        setDaemon(true);
    }

    public ThreadPool getPool()
    {
        return pool;
    }

    /**
     * Runs the target on this thread; the thread must have been taken from its pool.
     */
    public synchronized void runTarget(Runnable target)
    {
        this.target = target;
        // The first target starts the worker; later ones wake its waiting loop.
        if (worker == null)
        {
            worker = newWorker();
            worker.start();
        }
        else
            notifyAll();
    }

    /**
     * The thread that runs this pooled thread's loop: this one, unless a subclass runs it on a
     * thread of its own kind (given this as its target).
     */
    protected Thread newWorker()
    {
        // Returning this makes runTarget start this thread, which can happen only once; that is
        // why the worker is kept.
        return this;
    }

    synchronized boolean isBusy()
    {
        return target != null;
    }

    synchronized void shutdown()
    {
        done = true;
        notifyAll();
    }

    public void run()
    {
        while (true)
        {
            Runnable r;
            synchronized (this)
            {
                // Loops because spurious wakeups and swallowed interrupts must leave it waiting
                // until there is a target or a shutdown.
                while (target == null && !done)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                // Shut down with no target pending.
                if (target == null)
                    return;
                r = target;
            }
            try
            {
                // Runs outside the lock, so runTarget and shutdown are not blocked meanwhile.
                r.run();
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
            finally
            {
                synchronized (this)
                {
                    // Cleared before release, so isBusy is false once the thread is back in the
                    // pool.
                    target = null;
                }
                // Clears an interrupt left by this target so that it does not reach the next one.
                Thread.interrupted();
                if (pool != null)
                    pool.release(this);
            }
            synchronized (this)
            {
                // release may have called shutdown; then the thread ends instead of waiting.
                if (done)
                    return;
            }
        }
    }
}
