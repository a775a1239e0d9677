/*
 * Static factory that builds a repository server from a data-store initializer and properties. It
 * returns either a standalone local server or a shared remote one.
 */
package com.wm.app.repov4;

import com.wm.app.repov4.server.IRemoteRepoServer;
import com.wm.app.repov4.server.LocalRepoServer;
import com.wm.app.repov4.server.RemoteRepoServerImpl;

import java.util.Properties;

public abstract class RepoServerFactory
{
    //Return a local Repository Server
    public static IRepoServer createStdAloneServer(IRepoDataInit repoDataStore_, Properties props_) throws RepositoryException
    {
        // Each call builds a fresh server, and nothing is cached between calls.
        return new LocalRepoServer(repoDataStore_, props_);
    }

    //Return a remote Repository Server
    public static IRemoteRepoServer createSharedServer(IRepoDataInit repoDataStore_, Properties props_) throws RepositoryException
    {
        // The declared return type is IRemoteRepoServer, not IRepoServer.
        return new RemoteRepoServerImpl(repoDataStore_, props_);
    }
}
