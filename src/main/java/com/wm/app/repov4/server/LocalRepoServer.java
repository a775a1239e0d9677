/*
 * Builds a repository server for in-process use: the constructor runs the shared RepoServer setup
 * and then init(), and each getSession call wraps the base class's session in a new
 * LocalRepoSession.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.IRepoDataInit;
import com.wm.app.repov4.IRepoServer;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.client.IRepoSession;
import com.wm.app.repov4.client.LocalRepoSession;

import java.util.Properties;

public class LocalRepoServer
    extends RepoServer
    implements IRepoServer
{
    public LocalRepoServer (IRepoDataInit idatainit, Properties prop)
        throws RepositoryException
    {
        super(idatainit,prop);
        init();
    }

    public IRepoSession getSession()
        throws RepositoryException
    {
        return new LocalRepoSession(getRepoSession());
    }
}
