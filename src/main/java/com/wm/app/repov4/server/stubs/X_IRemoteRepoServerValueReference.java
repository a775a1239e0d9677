package com.wm.app.repov4.server.stubs;

/**
 * The keys under which the arguments of the remote methods of IRemoteRepoServerValueReference travel,
 * by method.
 */
public final class X_IRemoteRepoServerValueReference
{
    private X_IRemoteRepoServerValueReference()
    {
    }

}
