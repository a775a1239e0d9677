package com.wm.app.b2b.server;

import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.RepoServer;
import com.wm.app.repov4.util.BootRepoClient;
import com.wm.util.JournalLogger;
import com.wm.util.RepositoryManager;

import java.io.File;

/**
 * The server's repository: the one config/repository4.cnf describes (by default a repository
 * server in this process, keeping its data in an FSData store under WmRepository4/). Made when the
 * server starts, it becomes the current repository manager; a repository that cannot be reached
 * stops the start.
 */
public class RepositoryManagerImpl extends RepositoryManager
{
    static final String CONFIG_FILE = "repository4.cnf";

    private BootRepoClient boot;

    public RepositoryManagerImpl()
    {
        JournalLogger.logInfo(33, 14);
        try {
            File cnf = Server.getResources().getConfigFile(CONFIG_FILE);
            boot = new BootRepoClient(cnf.getPath());
            // The logon and logoff only prove the repository can be reached; no session is kept
            // open.
            IRepository repo = boot.logon();
            repo.logoff();
            // This becomes the current manager only after that check succeeds.
            setCurrent(this);
            JournalLogger.logInfo(34, 14);
            JournalLogger.logInfo(17, 25);
        } catch (Exception e) {
            JournalLogger.logCritical(32, 14);
            JournalLogger.logDebugPlus(3, 9998, 14, e);
            // A repository that cannot be reached stops the server from starting.
            Server.abort();
        }
    }

    public IRepository getDefaultRepoLogon() throws RepositoryException
    {
        // There is no client before a successful start or after shutdown.
        if (boot == null) {
            throw new RepositoryException("BAR.0015.0512", new String[] {CONFIG_FILE}, "No repository for \"{2}\"");
        }
        return boot.logon(null);
    }

    public void shutdown()
    {
        if (boot != null) {
            boot.logoff();
            // Only a repository server running in this process is stopped; a remote one is left
            // running.
            if (boot.getLocalServer() instanceof RepoServer) {
                ((RepoServer) boot.getLocalServer()).shutdown();
            }
            boot = null;
        }
        // The current manager is cleared only when it is still this one, so a newer manager stays
        // current.
        if (getCurrent() == this) {
            setCurrent(null);
        }
    }
}
