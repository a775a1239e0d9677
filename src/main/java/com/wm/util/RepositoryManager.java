package com.wm.util;

import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryException;

/**
 * Where the server's parts get their repository sessions: the manager made last is the current
 * one.
 */
public abstract class RepositoryManager
{
    private static volatile RepositoryManager gCurrent;

    protected RepositoryManager()
    {
        gCurrent = this;
    }

    public static RepositoryManager getCurrent()
    {
        return gCurrent;
    }

    /** A session on the server's default repository. */
    public abstract IRepository getDefaultRepoLogon() throws RepositoryException;

    public abstract void shutdown();
}
