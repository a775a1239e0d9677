package com.wm.io.comm;

/**
 * Told what happens to a link.
 */
public interface ILinkListener
{
    public void linkDown();

    public void linkReconnect();

    public void linkError(CommException error);
}
