package com.wm.app.b2b.server.mon;

/**
 * A server of the platform: its id, primary port and system name.
 */
public interface IOMIPlatformServer
{
    /**
     * The id, primary port and system name that identify this server.
     */
    public LString getServerId() throws ISMException;

    public int getServerPort() throws ISMException;

    public String getSystemName() throws ISMException;
}
