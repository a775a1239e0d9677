package com.wm.app.repo;

/**
 * Raised when the repository cannot read or write a context or an entry.
 */
public class RepositoryException extends Exception
{
    /**
     * Fixed so the serial form does not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    public RepositoryException(String message)
    {
        super(message);
    }

    public RepositoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
