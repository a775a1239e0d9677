package com.wm.app.repov4;

/**
 * Raised when the work of a session was rolled back because it waited on another session's, or
 * held the data too long; the work can be done again.
 */
public class RepositoryDeadlockException extends RepositoryException
{
    private static final long serialVersionUID = 1L;

    /**
     * Since the session's work was rolled back, all of it must be done again, not only the last
     * call.
     */
    public RepositoryDeadlockException(String msg)
    {
        super(msg);
    }

    public RepositoryDeadlockException(String id, String msg)
    {
        super(id, msg);
    }

    public RepositoryDeadlockException(String id, String[] parms, String msg)
    {
        super(id, parms, msg);
    }

    public RepositoryDeadlockException(Throwable t)
    {
        super(t);
    }

    public RepositoryDeadlockException(String id, Throwable t)
    {
        super(id, t);
    }
}
