/*
 * Static front for one process-wide ThreadManagerImpl, which the static block creates when the
 * class loads. Every method forwards to that single object, so pool sizing, running targets,
 * cleanup and interrupts all act on the same pool.
 */
package com.wm.app.b2b.server;

import com.wm.util.pool.ThreadPool;

public final class ThreadManager {
    /**
     * Default pool bounds kept as strings: at most 75 threads and at least 10.
     */
    static final String DEFAULT_THREAD_POOL_MAX = "75";

    static final String DEFAULT_THREAD_POOL_MIN = "10";

    static ThreadManagerImpl globalThreadMgr;

    public static void init() {
        globalThreadMgr.init();
    }

    /**
     * Shutdown only calls releaseAll on the shared pool.
     */
    public static void shutdown() {
        globalThreadMgr.getThreadPool().releaseAll();
    }

    public static void setPoolMin(int minPool) {
        globalThreadMgr.setPoolMin(minPool);
    }

    public static ThreadManagerImpl getThreadManagerImpl() {
        return globalThreadMgr;
    }

    public static void setPoolMax(int maxPool) {
        globalThreadMgr.setPoolMax(maxPool);
    }

    public static void setBounds(int minPool, int maxPool) {
        globalThreadMgr.setBounds(minPool, maxPool);
    }

    public static int getPoolMin() {
        return globalThreadMgr.getPoolMin();
    }

    public static int getPoolMax() {
        return globalThreadMgr.getPoolMax();
    }

    /**
     * Passes 0L as the time argument, the same as calling runTarget(target, 0L).
     */
    public static String runTarget(Runnable target) {
        return globalThreadMgr.runTarget(target, 0L);
    }

    public static String runTarget(Runnable target, long time)
            throws ISRuntimeException {
        return globalThreadMgr.runTarget(target, time);
    }

    public static ThreadPool getThreadPool() {
        return globalThreadMgr.getThreadPool();
    }

    static void cleanup(String id) {
        globalThreadMgr.cleanup(id);
    }

    public static void interrupt(String id) {
        globalThreadMgr.interrupt(id);
    }

    static {
        globalThreadMgr = new ThreadManagerImpl();
    }
}
