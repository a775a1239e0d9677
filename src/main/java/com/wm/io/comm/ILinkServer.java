package com.wm.io.comm;

/**
 * Accepts the links that clients open.
 */
public interface ILinkServer
{
    /**
     * Waits at most the given milliseconds (0 without limit) for the next link.
     */
    public ILink accept(long timeout) throws CommException;

    public void close();
}
