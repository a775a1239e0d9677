package com.wm.app.repov4;

/**
 * Raised when a reader reaches the end of what was written of a repository stream whose writer
 * has not closed it yet: more may come.
 */
public class RepoStreamPendingEOFException extends RepoStreamIOException
{
    private static final long serialVersionUID = 1L;

    /**
     * Not the true end of the stream: a later read may find more bytes.
     */
    public RepoStreamPendingEOFException(String id, String msg)
    {
        super(id, msg);
    }
}
