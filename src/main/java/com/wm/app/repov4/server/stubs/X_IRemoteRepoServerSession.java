package com.wm.app.repov4.server.stubs;

/**
 * The keys under which the arguments of the remote methods of IRemoteRepoServerSession travel,
 * by method.
 */
public final class X_IRemoteRepoServerSession
{
    private X_IRemoteRepoServerSession()
    {
    }

    /**
     * The client must send the Boolean under this name, because the skeleton reads it through this
     * array.
     */
    public static final String[] getRemoteRootDirectory0_args = { "fRegChange" };
}
