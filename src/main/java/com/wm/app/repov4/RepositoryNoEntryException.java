/*
 * Signals a key that names no repository entry; RemoteRepoDirectory.testAndSet catches it, and
 * when the test value is null it inserts the entry instead of failing.
 */
package com.wm.app.repov4;

/**
 * Raised when a key names no entry of the repository.
 */
public class RepositoryNoEntryException extends RepositoryException
{
    private static final long serialVersionUID = 1L;

    public RepositoryNoEntryException(String msg)
    {
        super(msg);
    }

    public RepositoryNoEntryException(String id, String msg)
    {
        super(id, msg);
    }

    public RepositoryNoEntryException(String id, String[] parms, String msg)
    {
        super(id, parms, msg);
    }

    public RepositoryNoEntryException(Throwable t)
    {
        super(t);
    }

    public RepositoryNoEntryException(String id, Throwable t)
    {
        super(id, t);
    }
}
