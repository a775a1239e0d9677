/*
 * Marks a failed link to a repository server; RemoteRepoDirectory.failed catches this type,
 * reconnects, and raises RepositoryConnFailedException in its place, so the caller gets the form
 * meaning the call can be made again.
 */
package com.wm.app.repov4;

/**
 * Raised when the link to a repository server failed.
 */
public class RepositoryConnectionException extends RepositoryException
{
    private static final long serialVersionUID = 1L;

    public RepositoryConnectionException(String msg)
    {
        super(msg);
    }

    public RepositoryConnectionException(String id, String msg)
    {
        super(id, msg);
    }

    public RepositoryConnectionException(String id, String[] parms, String msg)
    {
        super(id, parms, msg);
    }

    public RepositoryConnectionException(Throwable t)
    {
        super(t);
    }

    public RepositoryConnectionException(String id, Throwable t)
    {
        super(id, t);
    }
}
