package com.wm.app.b2b.server.mon;

/**
 * The host a resource runs on.
 */
public interface IOMIHost
{
    /**
     * Implementations give the host's network address and its name.
     */
    public String getIpAddress();

    public String getHostname();
}
