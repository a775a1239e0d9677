package com.wm.app.repov4;

import com.wm.app.repov4.client.IRepoSession;

/**
 * A repository server as its clients see it: it opens sessions and hands change events to the
 * listeners registered for them.
 */
public interface IRepoServer
{
    public IRepoSession getSession() throws RepositoryException;

    /**
     * The action picks the kind of change, ADD, DELETE or CHANGE, for which the listener is
     * called.
     */
    public void registerEventListener(String key, int action, IRepoEventListener handler) throws RepositoryException;

    public void unregisterEventListener(String key, int action, IRepoEventListener handler) throws RepositoryException;
}
