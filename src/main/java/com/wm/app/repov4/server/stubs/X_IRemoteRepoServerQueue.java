package com.wm.app.repov4.server.stubs;

/**
 * The keys under which the arguments of the remote methods of IRemoteRepoServerQueue travel,
 * by method.
 */
public final class X_IRemoteRepoServerQueue
{
    private X_IRemoteRepoServerQueue()
    {
    }

    /**
     * enqueue0 and enqueue1 are overloads told apart by suffix. The shorter form drops only
     * objName, and type stays first.
     */
    public static final String[] enqueue0_args = { "type", "objName", "object" };
    public static final String[] enqueue1_args = { "type", "object" };
    public static final String[] dequeue3_args = { "type", "objName", "timeout" };
    public static final String[] dequeue4_args = { "type", "timeout" };
}
