/*
 * Signals a key that is not a valid repository key; its five constructors pass a message id,
 * parameters, text or cause unchanged to RepositoryException and add nothing else.
 */
package com.wm.app.repov4;

/**
 * Raised when a key is not a valid repository key.
 */
public class RepositoryInvalidKeySyntax extends RepositoryException
{
    private static final long serialVersionUID = 1L;

    public RepositoryInvalidKeySyntax(String msg)
    {
        super(msg);
    }

    public RepositoryInvalidKeySyntax(String id, String msg)
    {
        super(id, msg);
    }

    public RepositoryInvalidKeySyntax(String id, String[] parms, String msg)
    {
        super(id, parms, msg);
    }

    public RepositoryInvalidKeySyntax(Throwable t)
    {
        super(t);
    }

    public RepositoryInvalidKeySyntax(String id, Throwable t)
    {
        super(id, t);
    }
}
