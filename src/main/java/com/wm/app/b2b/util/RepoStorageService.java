package com.wm.app.b2b.util;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryException;
import com.wm.util.RepositoryManager;

/**
 * Keeps values under keys in one context of the server's repository (System/Storage/context),
 * in a transaction of its own: put and get, then commit or rollback, which also log off.
 */
public class RepoStorageService
{
    static final String SYSTEM_DIR = "System";
    static final String STORAGE_DIR = "Storage";

    private IRepository repo;
    private IRepoDirectory dir;

    public RepoStorageService(String context) throws RepositoryException
    {
        // Each instance holds its own logon. It must end with commit() or rollback(), both of
        // which log off.
        repo = RepositoryManager.getCurrent().getDefaultRepoLogon();
        IRepoDirectory root = repo.getRootDirectory();
        try {
            dir = root.containsKey(SYSTEM_DIR) ? root.getDirectory(SYSTEM_DIR) : root.createDirectory(SYSTEM_DIR);
            // open() destroys each parent handle once it has the child, so only the context
            // directory stays open.
            dir = open(open(dir, STORAGE_DIR), context);
        } finally {
            root.destroy();
        }
    }

    private static IRepoDirectory open(IRepoDirectory parent, String name) throws RepositoryException
    {
        try {
            return parent.containsKey(name) ? parent.getDirectory(name) : parent.createDirectory(name);
        } finally {
            parent.destroy();
        }
    }

    public void put(String key, Object value) throws RepositoryException
    {
        dir.put(key, value);
    }

    /** The value kept under the key; RepositoryNoEntryException when there is none. */
    public Object get(String key) throws RepositoryException
    {
        // A missing key throws rather than returning null.
        return dir.get(key);
    }

    public void commit() throws RepositoryException
    {
        try {
            repo.commit();
        } finally {
            // Runs even when the commit fails, leaving the instance unusable.
            close();
        }
    }

    /** Undoes the transaction; with quiet set a failure to do so is not reported. */
    public void rollback(boolean quiet)
    {
        try {
            repo.rollback();
        } catch (RepositoryException e) {
            if (!quiet) {
                // Even when not quiet, the failure is printed, not thrown.
                e.printStackTrace();
            }
        } finally {
            close();
        }
    }

    private void close()
    {
        dir.destroy();
        try {
            repo.logoff();
        } catch (RepositoryException e) {
        }
    }
}
