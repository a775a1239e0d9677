package com.wm.util;

import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryException;

/**
 * The repository the program keeps its own data in (JDBC settings, caches, cluster jobs): the
 * current manager logs callers on to it; shutdown closes it.
 */
public abstract class RepositoryManager {

    private static RepositoryManager gCurrent;

    /** The manager made last is the current one. */
    protected RepositoryManager() {
        // This runs before the subclass constructor body, so a manager becomes current before its
        // own fields are set.
        setCurrent(this);
    }

    /**
     * Null until a manager is made.
     */
    public static synchronized RepositoryManager getCurrent() {
        return gCurrent;
    }

    /**
     * Synchronized like getCurrent, so readers see the latest manager.
     */
    protected static synchronized void setCurrent(RepositoryManager manager) {
        gCurrent = manager;
    }

    /** A repository handle logged on to the default repository; the caller logs it off. */
    public abstract IRepository getDefaultRepoLogon() throws RepositoryException;

    /** Closes the repository. */
    public abstract void shutdown();
}
