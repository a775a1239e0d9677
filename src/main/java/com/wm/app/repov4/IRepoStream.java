package com.wm.app.repov4;

/**
 * A stream of bytes kept in a repository, written and read in segments.
 */
public interface IRepoStream
{
    /**
     * Whether all of the stream was written and closed.
     */
    public boolean isComplete() throws RepositoryException;

    public String getStatus() throws RepositoryException;

    /**
     * The bytes written so far; this can still grow while the stream is not complete.
     */
    public long getLength() throws RepositoryException;
}
