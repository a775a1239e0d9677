/*
 * Defines the exception raised by repository stream I/O; each constructor passes a message id and
 * optional parameters to BasisIOException, with RepositoryException.BUNDLE as the bundle for
 * message lookup.
 */
package com.wm.app.repov4;

import com.wm.util.BasisIOException;

/**
 * Raised by the input and output streams of a repository stream.
 */
public class RepoStreamIOException extends BasisIOException
{
    private static final long serialVersionUID = 1L;

    public RepoStreamIOException(String id, String msg)
    {
        // The cast picks the superclass overload that takes a String[] for a null parameter list.
        super(id, RepositoryException.BUNDLE, (String[]) null, msg);
    }

    public RepoStreamIOException(String id, String[] parms, String msg)
    {
        super(id, RepositoryException.BUNDLE, parms, msg);
    }

    public RepoStreamIOException(String id, String[] parms, String msg, Throwable t)
    {
        super(id, RepositoryException.BUNDLE, parms, t);
    }
}
