package com.wm.app.repov4;

/**
 * Raised when the link to a repository server failed and was made again: the call was not done
 * and can be made again.
 */
public class RepositoryConnFailedException extends RepositoryException
{
    private static final long serialVersionUID = 1L;

    public RepositoryConnFailedException(String msg)
    {
        super(msg);
    }

    public RepositoryConnFailedException(String id, String msg)
    {
        super(id, msg);
    }

    public RepositoryConnFailedException(String id, String[] parms, String msg)
    {
        super(id, parms, msg);
    }

    /**
     * RemoteRepoDirectory wraps a link failure in this after reconnecting, so the caller can
     * repeat the call.
     */
    public RepositoryConnFailedException(Throwable t)
    {
        super(t);
    }

    public RepositoryConnFailedException(String id, Throwable t)
    {
        super(id, t);
    }
}
