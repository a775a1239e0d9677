package com.wm.app.b2b.server;

import com.wm.util.pool.PooledThread;

/**
 * A thread of the server's service thread pool. Its targets run on a ServerThread; after each one
 * the thread's invoke state is reset and the thread manager forgets the job.
 */
public class TMPooledThread extends PooledThread {

    /**
     * Shared by every pool, so thread names run "Integration Server Thread 1", "... 2", and no
     * name repeats.
     */
    private static int gSeq = 0;

    private ServerThread worker;
    private volatile String id;

    TMPooledThread(TMThreadPool pool) {
        super(pool, nextName());
    }

    private static synchronized String nextName() {
        return "Integration Server Thread " + (++gSeq);
    }

    /** The job id of the target it runs. */
    void setId(String id) {
        this.id = id;
    }

    protected Thread newWorker() {
        worker = new ServerThread(this);
        worker.setName(getName());
        worker.setDaemon(true);
        return worker;
    }

    public synchronized void runTarget(final Runnable target) {
        // Read once, before the target starts, so a setId for the next job cannot change which job
        // gets cleaned up.
        final String job = id;
        super.runTarget(new Runnable() {
            public void run() {
                ServerThread self = (ServerThread) Thread.currentThread();
                // Each target runs at the pool thread's current priority.
                self.setPriority(TMPooledThread.this.getPriority());
                try {
                    target.run();
                } finally {
                    // Done in finally even when the target throws, so no invoke state carries over
                    // to the next target and the job is always forgotten.
                    self.cleanup();
                    ThreadManager.cleanup(job);
                }
            }
        });
    }

    /** Interrupts the target running on this thread. */
    public void interrupt() {
        // Read once. Worker is null until newWorker has run, and then nothing is interrupted; the
        // pool thread itself is never interrupted here.
        Thread w = worker;
        if (w != null) {
            w.interrupt();
        }
    }
}
