package com.wm.app.b2b.server;

import com.wm.util.pool.PooledThread;
import com.wm.util.pool.ThreadPool;

/**
 * The server's pool of service threads: its threads run their targets on server threads, so each
 * target sees its own invoke state.
 */
public class TMThreadPool extends ThreadPool {

    /**
     * Null until setThreadManagerImpl is called.
     */
    private ThreadManagerImpl manager;

    public TMThreadPool(int min, int max) {
        super(min, max, "ServerThreadPool");
    }

    public void setThreadManagerImpl(ThreadManagerImpl manager) {
        this.manager = manager;
    }

    ThreadManagerImpl getThreadManagerImpl() {
        return manager;
    }

    /**
     * Each new thread runs its targets on a ServerThread, as TMPooledThread does.
     */
    protected PooledThread createThread() {
        return new TMPooledThread(this);
    }
}
