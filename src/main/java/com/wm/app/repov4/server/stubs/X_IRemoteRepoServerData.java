package com.wm.app.repov4.server.stubs;

/**
 * The keys under which the arguments of the remote methods of IRemoteRepoServerData travel,
 * by method.
 */
public final class X_IRemoteRepoServerData
{
    /**
     * This class holds no key arrays, so no arguments can be read by key through it.
     */
    private X_IRemoteRepoServerData()
    {
    }

}
